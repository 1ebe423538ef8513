/*
 * Plain Lombok bean for one open instruction; the same type comes back inside TradeCallbackEntity,
 * so callback handling reads serial and order from it. Prices are BigDecimal and volume an
 * Integer.
 */
package com.crm.rely.backend.core.entity.manager;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * Open instruction to the MT manager, and the data of its callback.
 */
@Data
public class TradeToManagerEntity {
    private String serial;

    private Long login;

    private String symbol;

    private Integer cmd;

    private Integer volume;

    private Date openTime;

    private BigDecimal openPrice;

    private BigDecimal sl;

    private BigDecimal tp;

    private Date closeTime;

    private BigDecimal closePrice;

    private String comment;

    private Long order;

    private String routeType;

    private Integer status;
}
