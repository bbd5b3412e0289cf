/*
 * Holds one report record with routing, report identifiers and patient details; Lombok's @Data
 * generates getters, setters, equals, hashCode and toString for every field.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import java.util.Date;

import lombok.Data;

@Data
public class Dasta {
    /**
     * Primitive long, so an unset id reads as 0, not null.
     */
    private long id;
    private String attachmentReference;
    private String version;
    private String sender;
    private String receiver;
    private String priority;
    private String reportType;
    private String reportNumber;
    private String fileName;
    private String patientPrefix;
    private String patientLastName;
    private String patientFirstName;
    private String patientSuffix;
    private Date patientDateOfBirth;
    private String patientSex;
    private String patientSsn;
    private String senderIcp;
    private String receiverIcp;
    private String patientIdLoIs;
    private String genericReportType;
}
