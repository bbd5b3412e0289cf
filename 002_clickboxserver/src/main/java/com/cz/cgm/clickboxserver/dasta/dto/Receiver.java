/*
 * Builder-made holder of a cgm number plus ico, icp and icz strings.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class Receiver {

  private String cgmNumber;
  private String ico;
  private String icp;
  private String icz;
}
