/*
 * Pass/fail flag of a certificate check plus its message, null when passed.
 */
package com.cz.cgm.clickboxserver.army.security;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SecurityValidationResult {
  private boolean validationResult;
  private String errorMessage;
}
