/*
 * Builder-made holder of the same five strings that Sender carries after its identifiers.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class Zadatel {

  private String jmeno;
  private String adresa;
  private String adresaDop;
  private String mesto;
  private String psc;
}
