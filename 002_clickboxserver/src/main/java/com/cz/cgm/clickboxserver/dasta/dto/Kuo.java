/*
 * Pairs the typku string with a list of KuoLab entries that starts empty; anything else in the
 * element is skipped.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Kuo {

  private String typku;
  private List<KuoLab> ku_o_lab = new ArrayList<>();
}
