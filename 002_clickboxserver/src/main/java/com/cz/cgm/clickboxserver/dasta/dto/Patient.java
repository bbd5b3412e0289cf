/*
 * Built in code with the Lombok builder; every field, the birth date included, is a String, and
 * fields left unset stay null.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class Patient {

  private String patientFirstName;
  private String patientLastName;
  private String patientPrefix;
  private String patientSuffix;
  private String patientSSN;
  private String patientSex;
  private String patientIdLoIs;
  private String patientDateOfBirth;
  private String patientISC;
}
