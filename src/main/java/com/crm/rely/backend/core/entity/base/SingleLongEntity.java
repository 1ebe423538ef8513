/*
 * Wraps one Long id; Lombok @Data generates its accessors and equals.
 */
package com.crm.rely.backend.core.entity.base;

import lombok.Data;

@Data
public class SingleLongEntity {
    private Long id;
}
