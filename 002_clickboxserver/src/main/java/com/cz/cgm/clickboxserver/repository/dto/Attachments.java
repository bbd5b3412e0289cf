/*
 * Lombok data holder for one attachment: its owning reference, its own attachmentReference, name,
 * date, eRepository file id and repo, and path.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class Attachments {
    private String reference;
    private String attachmentReference;
    private String name;
    private LocalDateTime date;
    private String eRepositoryFileId;
    private String eRepositoryRepo;
    private String path;
}
