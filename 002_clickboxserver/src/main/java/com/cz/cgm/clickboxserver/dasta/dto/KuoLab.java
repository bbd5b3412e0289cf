/*
 * Carries only the id_lo_is string; other content is skipped.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class KuoLab {

  private String id_lo_is;
}
