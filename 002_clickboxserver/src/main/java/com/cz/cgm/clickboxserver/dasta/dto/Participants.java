/*
 * Collects the Participant elements that sit directly under the root; useWrapping=false tells
 * Jackson not to expect an enclosing list element, and the list starts empty, so a root without
 * participants gives an empty list.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Kořen souboru adresáře účastníků (Participants/Participant).
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Participants {

  @JacksonXmlElementWrapper(useWrapping = false)
  @JacksonXmlProperty(localName = "Participant")
  private List<Participant> participant = new ArrayList<>();
}
