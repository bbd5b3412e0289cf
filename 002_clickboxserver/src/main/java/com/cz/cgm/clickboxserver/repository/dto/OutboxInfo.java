/*
 * Lombok holder pairing a message reference with its OutboxStatus and a statusDate timestamp.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class OutboxInfo {
    private String reference;
    private OutboxStatus status;
    private LocalDateTime statusDate;
}
