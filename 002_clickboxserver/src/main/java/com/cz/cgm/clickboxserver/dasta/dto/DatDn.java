/*
 * @JacksonXmlText puts the element's text content into value; attributes and child elements are
 * skipped as unknown.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatDn {

  @JacksonXmlText
  private String value;
}
