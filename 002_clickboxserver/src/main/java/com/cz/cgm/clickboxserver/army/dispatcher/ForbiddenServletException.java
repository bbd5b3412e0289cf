/*
 * A servlet exception that carries a refusal message; CentralServerExchange answers it with 403.
 */
package com.cz.cgm.clickboxserver.army.dispatcher;

import javax.servlet.ServletException;

public class ForbiddenServletException extends ServletException {
  public ForbiddenServletException(String message) {
    super(message);
  }
}
