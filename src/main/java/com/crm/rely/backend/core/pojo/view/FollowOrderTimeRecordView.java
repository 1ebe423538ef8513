/*
 * Record fields read for the time update: follower order, close order and close price, the
 * signal's open and close times, and the trade, close and time statuses with the last modify time.
 */
package com.crm.rely.backend.core.pojo.view;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class FollowOrderTimeRecordView {
    private Long id;

    private String serial;

    private String comment;

    private Long followLogin;

    private String followPlatform;

    private Long followOrder;

    private Long followCloseOrder;

    private BigDecimal followClosePrice;

    private Date dealOpenTime;

    private Date dealCloseTime;

    private Integer tradeStatus;

    private Integer closeStatus;

    private Integer followOpenTimeStatus;

    private Integer followCloseTimeStatus;

    private Date modifyTime;
}
