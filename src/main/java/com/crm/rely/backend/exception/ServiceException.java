package com.crm.rely.backend.exception;

/**
 * Checked service error; the message is the error code, e.g. info_not_found.
 */
public class ServiceException extends Exception {

    public ServiceException(String code) {
        super(code);
    }

    public static ServiceException exception(String code) {
        return new ServiceException(code);
    }
}
