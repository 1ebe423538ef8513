/*
 * An MT order's number, volume, open time and float open price.
 */
package com.crm.rely.backend.core.pojo.view;

import java.util.Date;

import lombok.Data;

@Data
public class TradeView {
    private Long order;

    private Integer volume;

    private Date openTime;

    private Float openPrice;
}
