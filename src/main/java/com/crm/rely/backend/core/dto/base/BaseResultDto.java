/*
 * Generic result envelope: a numeric code, a message and a typed payload.
 */
package com.crm.rely.backend.core.dto.base;

import lombok.Data;

@Data
public class BaseResultDto<T> {
    private Integer code;

    private String msg;

    private T data;
}
