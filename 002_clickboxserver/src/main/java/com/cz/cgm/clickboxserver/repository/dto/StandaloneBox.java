/*
 * Lombok holder for one inbox or outbox message as filled by StandaloneBoxMapper, with party,
 * attachment, report and patient details.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class StandaloneBox {
    private String sender;
    private String receiver;
    private String reference;
    /**
     * Holds the date column for inbox rows and send_date for outbox rows.
     */
    private LocalDateTime date;
    /**
     * Set only for outbox rows, like metadata, metakey and status; inbox rows leave these null.
     */
    private LocalDateTime deliveryDate;
    private boolean dasta;
    private String metadata;
    private String metakey;
    private String status;
    private String senderNum;
    private String senderTxt;
    private String receiverNum;
    private String receiverTxt;
    private String attachmentName;
    private LocalDateTime attachmentDate;
    private String senderIcp;
    private String receiverIcp;
    private String reportType;
    private String patient;
    private String patientSsn;
    private String patientDateOfBirth;
    private String patientSex;
    private String patientIdLoIs;
}
