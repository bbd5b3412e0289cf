/*
 * Binds ico, icp and icz strings, single as and a children and a list of Ip entries; the list
 * starts empty and unknown content is skipped.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Is {

  private String ico;
  private String icp;
  private String icz;
  private As as;
  private A a;
  private List<Ip> ip = new ArrayList<>();
}
