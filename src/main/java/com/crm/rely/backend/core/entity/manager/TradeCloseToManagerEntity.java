package com.crm.rely.backend.core.entity.manager;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * Close instruction to the MT manager, and the data of its callback.
 */
@Data
public class TradeCloseToManagerEntity {
    private String serial;

    private Long order;

    private Long closeOrder;

    private Date closeTime;

    private BigDecimal closePrice;

    private Integer volume;

    private String symbol;

    private Long login;

    private Integer cmd;

    private String queueName;

    private String routeType;

    private Integer status;
}
