package com.crm.rely.backend.core.entity.follow.subscribe;

import java.util.Date;

import lombok.Data;

@Data
public class FollowDealSubscribeLastOrderEntity {
    private Long id;

    private Integer lastDealOrder;

    private Date dealLastOpenTime;

    /**
     * 1: the subscription does not advance this run.
     */
    private Integer skip;
}
