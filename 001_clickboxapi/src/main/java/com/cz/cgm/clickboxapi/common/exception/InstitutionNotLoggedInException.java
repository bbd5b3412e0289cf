/*
 * Unchecked exception that carries only a message; no constructor takes a cause.
 */
package com.cz.cgm.clickboxapi.common.exception;

public class InstitutionNotLoggedInException extends RuntimeException {

    public InstitutionNotLoggedInException(String message) {
        super(message);
    }
}
