/*
 * Report data built through the Lombok builder. It gets equals, hashCode and toString over all
 * fields, and null fields are left out when it is serialized.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@EqualsAndHashCode
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Report {

  /**
   * Every field also has a setter, so built instances stay mutable, and changing one alters equals
   * and hashCode.
   */
  @Getter @Setter private Receiver receiver;
  @Getter @Setter private Sender sender;
  @Getter @Setter private String fileName;
  @Getter @Setter private String version;
  @Getter @Setter private String reportType;
  @Getter @Setter private String reportNumber;
  @Getter @Setter private String priority;
  @Getter @Setter private Patient patient;
  @Getter @Setter private Zadatel zadatel;
  @Getter @Setter private String genericReportType;
}
