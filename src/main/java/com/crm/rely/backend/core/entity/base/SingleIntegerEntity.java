/*
 * Wraps one Integer id; Lombok @Data generates its accessors and equals.
 */
package com.crm.rely.backend.core.entity.base;

import lombok.Data;

@Data
public class SingleIntegerEntity {
    private Integer id;
}
