/*
 * Error report fields keyed by an instruction serial; Lombok @Data supplies all accessors, equals
 * and toString.
 */
package com.crm.rely.backend.core.entity.manager;

import java.util.Date;

import lombok.Data;

@Data
public class ErrorManager {
    private String serial;

    private Integer errorCode;

    private Integer errorNumber;

    private String type;

    private String platform;

    private String content;

    private Date time;
}
