package com.crm.rely.backend.core.entity.manager.callback;

import com.crm.rely.backend.core.entity.manager.TradeToManagerEntity;

import lombok.Data;

/**
 * The manager's answer: its code and the instruction it answers.
 */
@Data
public class TradeCallbackEntity {
    private Integer code;

    private TradeToManagerEntity data;
}
