/*
 * Jackson binds five string fields into this holder and skips unknown content; fields whose
 * elements are absent stay null.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class A {

  private String jmeno;
  private String adr;
  private String dop1;
  private String mesto;
  private String psc;
}
