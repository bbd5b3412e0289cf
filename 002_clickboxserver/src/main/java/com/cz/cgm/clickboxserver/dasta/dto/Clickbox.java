/*
 * Mutable Jackson-bound DTO with a no-argument constructor and Lombok accessors. Unknown
 * properties in the input are ignored. The three lists map to repeated sibling elements rather
 * than a wrapper element.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Clickbox {

  private String cgmnumber;
  private String email;
  /**
   * Each ico value appears as its own ico element directly under the parent. The list starts
   * empty, so it stays non-null when no such elements occur.
   */
  @JacksonXmlElementWrapper(useWrapping = false)
  private List<String> ico = new ArrayList<>();
  @JacksonXmlElementWrapper(useWrapping = false)
  private List<String> icp = new ArrayList<>();
  @JacksonXmlElementWrapper(useWrapping = false)
  private List<String> icz = new ArrayList<>();
  private String vxinstitutionuid;
  private String zarizeni;
  private String pracoviste;
  private String tarif;
  private String version;
}
