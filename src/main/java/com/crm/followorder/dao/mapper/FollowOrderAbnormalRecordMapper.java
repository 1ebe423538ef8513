/*
 * MyBatis mapper with a single update that closes abnormal records for a platform, returning
 * affected rows.
 */
package com.crm.followorder.dao.mapper;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface FollowOrderAbnormalRecordMapper {
    /**
     * 异常记录修改成关闭 2,3长时间未成功定时任务处理
     * @param platform
     * @return
     */
    int automaticUpdateCloseRecord(@Param("platform") String platform);
}
