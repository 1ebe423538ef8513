package com.crm.rely.backend.core.entity.manager.callback;

import com.crm.rely.backend.core.entity.manager.TradeCloseToManagerEntity;

import lombok.Data;

/**
 * The manager's answer: its code and the instruction it answers.
 */
@Data
public class TradeCloseCallbackEntity {
    private Integer code;

    private TradeCloseToManagerEntity data;
}
