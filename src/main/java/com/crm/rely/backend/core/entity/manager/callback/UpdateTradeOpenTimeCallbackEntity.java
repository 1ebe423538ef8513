package com.crm.rely.backend.core.entity.manager.callback;

import com.crm.rely.backend.core.entity.manager.UpdateTradeOpenTimeToManagerEntity;

import lombok.Data;

/**
 * The manager's answer: its code and the instruction it answers.
 */
@Data
public class UpdateTradeOpenTimeCallbackEntity {
    private Integer code;

    private UpdateTradeOpenTimeToManagerEntity data;
}
