/*
 * Input to the follow service's add(): the signal deal, its subscription and the follower's
 * account, symbol and volume. The tests show add() using dealComment's "from #n" or "to #n" to
 * adopt an earlier follower order, adjusting followVolume by symbol rules and failing deals opened
 * over ten days ago.
 */
package com.crm.rely.backend.core.pojo.view;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * A signal trade to follow, with the subscription it is followed under.
 */
@Data
public class FollowDealSubscribeView {
    private Long subscribeId;

    private Long dealLogin;

    private String dealPlatform;

    private Integer dealOrder;

    private String dealSymbol;

    private Integer dealVolume;

    private Date dealOpenTime;

    private String dealComment;

    private Long followLogin;

    private String followPlatform;

    private String followSymbol;

    private Integer followCmd;

    private Integer followVolume;

    private Date followOpenTime;

    private BigDecimal followOpenPrice;

    private BigDecimal followSl;

    private BigDecimal followTp;
}
