/*
 * One email to send, with recipients, a kind and who added it; EmailService reads only users,
 * subject and content.
 */
package com.crm.rely.backend.core.entity.system.email;

import com.crm.rely.backend.core.constant.EmailSendEnum;

import java.util.Date;

import lombok.Data;

@Data
public class SysEmailSendEntity {
    private String subject;

    private String content;

    /**
     * Comma-separated addresses.
     */
    private String users;

    private Long emailConfigId;

    private EmailSendEnum emailSendEnum;

    private String addIp;

    private Long addUser;

    private Date addTime;
}
