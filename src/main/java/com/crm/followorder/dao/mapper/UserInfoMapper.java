/*
 * MyBatis mapper that reads the comment string stored for an agent, bound by parameter agentId.
 */
package com.crm.followorder.dao.mapper;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface UserInfoMapper {
    /**
     * 获取代理对应的备注
     * @param agentId 代理id
     * @return
     */
    String getComment(@Param("agentId") Long agentId);

}
