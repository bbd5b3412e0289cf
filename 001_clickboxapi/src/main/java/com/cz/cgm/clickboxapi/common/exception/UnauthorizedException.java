/*
 * Unchecked exception whose message is built by String.format from a format string and its
 * arguments, keeping the cause.
 */
package com.cz.cgm.clickboxapi.common.exception;

public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException(String format, Throwable cause, Object... args) {
        super(String.format(format, args), cause);
    }
}
