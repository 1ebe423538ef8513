/*
 * Sends plain-text mail through Spring's JavaMailSender from the address set in mail.from. The
 * request's subject and content go out unchanged to every address in its users string; none of its
 * other fields are read.
 */
package com.crm.rely.backend.service;

import com.crm.rely.backend.core.entity.system.email.SysEmailSendEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

@Service
public class EmailService {

    @Autowired
    private JavaMailSender mailSender;

    @Value("${mail.from}")
    private String from;

    /**
     * Sends the subject and content to each of the comma-separated users.
     */
    public void sendEmail(SysEmailSendEntity entity) {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom(from);
        // Splits on commas only, so any space after a comma stays in the address; a null users
        // string throws NullPointerException here.
        message.setTo(entity.getUsers().split(","));
        message.setSubject(entity.getSubject());
        message.setText(entity.getContent());
        // Delivery errors surface to the caller as Spring's unchecked MailException.
        mailSender.send(message);
    }
}
