/*
 * Names a kind of email to send; its only constant is TO_MANAGER_ERROR_INFO.
 */
package com.crm.rely.backend.core.constant;

public enum EmailSendEnum {
    TO_MANAGER_ERROR_INFO
}
