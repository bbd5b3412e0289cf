/*
 * Unchecked exception that VxCrypto and CheckFileSum use to wrap checked crypto failures with a
 * message.
 */
package com.cz.cgm.clickboxapi.common.exception;

public class ClickboxException extends RuntimeException {

    public ClickboxException(String message) {
        super(message);
    }

    /**
     * The cause comes before the varargs, so it is never taken as a format argument; ("Bad key:
     * %s", e, "x") gives "Bad key: x".
     */
    public ClickboxException(String format, Throwable cause, Object... args) {
        super(String.format(format, args), cause);
    }
}
