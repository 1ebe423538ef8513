package com.crm.rely.backend.core.entity.follow;

import lombok.Data;

/**
 * What add() learns about a new deal: whether to send it, an existing follow order to adopt, or a
 * note that stores it as failed.
 */
@Data
public class FollowDealSubscribePartEntity {
    private boolean mqSend = true;

    private Long followToOrder = 0L;

    private Long dealOrder;

    private String closeNote;

    private Integer followTotalCloseVolume;
}
