package com.crm.rely.backend.core.entity.manager;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Time update instruction to the MT manager; times in epoch seconds.
 */
@Data
public class UpdateTradeOpenTimeToManagerEntity {
    private String serial;

    private Long order;

    private Long closeOrder;

    private Long login;

    private Integer openTime;

    private Integer closeTime;

    private BigDecimal closePrice;

    private String comment;

    private String routeType;

    private Integer status;
}
