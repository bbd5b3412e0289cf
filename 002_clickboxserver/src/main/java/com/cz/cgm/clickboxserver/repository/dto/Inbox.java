/*
 * Holds one inbox message record; Lombok's @Data generates getters, setters, equals, hashCode and
 * toString for every field.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class Inbox {
    private long id;
    private String reference;
    private String transaction;
    private String sender;
    private String senderCgmnumber;
    private String receiver;
    private String metadata;
    private String metakey;
    private boolean dasta;
    private boolean error;
    private LocalDateTime date;
    /**
     * Unset timestamps stay null; the primitive flags above default to false.
     */
    private LocalDateTime readDate;
    private LocalDateTime readAisDate;
    private LocalDateTime deliveryAisDate;
    private String server;
}
