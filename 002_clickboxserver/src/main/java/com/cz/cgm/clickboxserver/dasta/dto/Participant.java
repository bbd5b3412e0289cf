/*
 * Binds the child element named Clickbox, with a capital C, to the clickbox field; any other
 * children are skipped.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Participant {

  @JacksonXmlProperty(localName = "Clickbox")
  private Clickbox clickbox;
}
