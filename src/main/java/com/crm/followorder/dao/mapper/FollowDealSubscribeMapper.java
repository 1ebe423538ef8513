package com.crm.followorder.dao.mapper;

import com.crm.rely.backend.core.entity.follow.subscribe.FollowDealSubscribeLastOrderEntity;
import com.crm.rely.backend.core.pojo.view.FollowDealSubscribeView;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface FollowDealSubscribeMapper {

    /**
     * 在订阅表中跟订单表需要查询到的字段
     * @param dealPlatform
     * @param followPlatform
     * @return
     */
    List<FollowDealSubscribeView> getSubscribeView(@Param("dealPlatform") String dealPlatform, @Param("followPlatform") String followPlatform);

    /**
     * 自动断开跟单关系 时间到了,但是订阅关系表还没关闭,防止没关闭又在循环掉MT接口
     * @param ids
     * @param time
     * @return
     */
    int automaticUpdateUnsubscribe(@Param("ids") List<Long> ids,@Param("time") Date time);

    /**
     * 需要断开的关系id
     * @param platform
     * @param time
     * @return
     */
    List<Long> getUnsubscribeId(@Param("platform") String platform,@Param("time") Date time);

    /**
     * 自动断开的跟单关系id
     * @return
     */
    List<Long> getAutomaticUnsubscribeId();

    /**
     * 更新订阅表状态
     * @param id
     * @param status
     * @return
     */
    int updateSubscribeStatusById(@Param("id") Long id,@Param("status") Integer status);

    /**
     * 更新订阅对应最后的订单id
     * @param list
     * @return
     */
    int updateSubscriberLastOrder(List<FollowDealSubscribeLastOrderEntity> list);
}
