/*
 * Unchecked exception for business errors, with or without a wrapped cause, so callers need not
 * declare it.
 */
package com.garnedor.idp.common.exception;

/**
 * 业务异常
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
    }
}
