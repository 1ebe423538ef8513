/*
 * Follower order fields read for an abnormal record, a subset of FollowOrderAbnormalRecordTable
 * without id, serial, close or audit columns.
 */
package com.crm.rely.backend.core.pojo.view;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class FollowOrderAbnormalRecordView {
    private Long followLogin;

    private String followPlatform;

    private Long followOrder;

    private String followSymbol;

    private Integer followCmd;

    private Integer followVolume;

    private BigDecimal followOpenPrice;

    private String comment;
}
