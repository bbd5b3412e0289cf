/*
 * Lombok data holder for one outbox message: identifiers, sender and receiver, dasta flag, an
 * OutboxStatus, send and delivery timestamps, metadata with its metakey, and server.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class Outbox {
    private long id;
    private String reference;
    private String transaction;
    private String sender;
    private String receiver;
    private String receiverCgmnumber;
    private boolean dasta;
    private OutboxStatus status;
    private LocalDateTime sendDate;
    private LocalDateTime deliveryDate;
    private String metakey;
    private String metadata;
    private String server;
}
