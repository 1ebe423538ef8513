/*
 * Request body holding a list of Long ids, with Lombok-generated accessors.
 */
package com.crm.rely.backend.core.entity.base;

import java.util.List;

import lombok.Data;

@Data
public class LongEntitys {
    private List<Long> ids;
}
