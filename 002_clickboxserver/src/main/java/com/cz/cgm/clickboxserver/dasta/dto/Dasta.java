package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Kořen souboru DaSTA (atributy elementu dasta a bloky is, pm).
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Dasta {

  private String verze_ds;
  private String ozn_soub;
  private String ur;
  private String id_soubor;
  private List<Is> is = new ArrayList<>();
  private Pm pm;
}
