/*
 * Lombok holder for one outbox error row as filled by StandaloneOutboxErrorMapper.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class StandaloneOutboxError {
    private String reference;
    private LocalDateTime sendDate;
    private String metadata;
    private String metakey;
}
