/*
 * Jackson fills string fields, the dat_dn text holder, single p and a children and the ku list; ku
 * starts empty, so it stays empty rather than null when no ku appears.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ip {

  private String prijmeni;
  private String jmeno;
  private String titul_pred;
  private String titul_za;
  private String sex;
  private String rodcis;
  private DatDn dat_dn;
  private P p;
  private A a;
  private List<Ku> ku = new ArrayList<>();
}
