/*
 * Lombok data holder for one attachment's name, reference, size and sender; @AllArgsConstructor
 * backs @Builder, and @NoArgsConstructor allows creation through setters.
 */
package com.cz.cgm.clickboxapi.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AttachmentDto {
    private String name;
    private String reference;
    private long size;
    private String sender;
}
