package com.crm.rely.backend.core.pojo.view;

import lombok.Data;

/**
 * The follow record of an earlier signal trade, with the follower's MT order and comment.
 */
@Data
public class TradeOrderAndCommentView {
    private Long followOrder;

    private Integer followVolume;

    private Integer followCloseVolume;

    private Integer followTotalVolume;

    private Integer followTotalCloseVolume;

    private Integer followDetermineCloseVolume;

    private Integer dealVolume;

    private Integer tradeStatus;

    private Long order;

    private String comment;
}
