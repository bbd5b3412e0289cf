/*
 * Holds two lists, ku_o of Kuo and ku_z of Kuz; both start empty, so absent elements leave them
 * empty rather than null.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ku {

  private List<Kuo> ku_o = new ArrayList<>();
  private List<Kuz> ku_z = new ArrayList<>();
}
