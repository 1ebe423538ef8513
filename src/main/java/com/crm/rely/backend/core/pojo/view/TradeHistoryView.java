package com.crm.rely.backend.core.pojo.view;

import lombok.Data;

/**
 * A closed MT order: MT4's closed trade, or an MT5 position's close deals with the volume still
 * open after them.
 */
@Data
public class TradeHistoryView {
    private Double closePrice;

    private Double profit;

    private Integer volume;
}
