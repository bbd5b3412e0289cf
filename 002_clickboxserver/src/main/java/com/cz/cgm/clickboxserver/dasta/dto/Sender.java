/*
 * Builder-made value with the same identifiers as Receiver, plus jmeno, adresa, adresaDop, mesto
 * and psc strings; unset fields stay null.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class Sender {

  private String cgmNumber;
  private String ico;
  private String icp;
  private String icz;
  private String jmeno;
  private String adresa;
  private String adresaDop;
  private String mesto;
  private String psc;
}
