/*
 * Lombok holder for one user's view of a message: encrypted key, SecureMailType role,
 * TemplateInfo, status flags and date or status strings.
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
public class MailUserMappingDto {
    private String user;
    private String reference;
    private String mailAddress;
    private String cryptedKey;
    private SecureMailType type;
    private TemplateInfo templateInfo;
    private boolean read;
    /**
     * The read date is kept as plain text, so its format is whatever the producer sends.
     */
    private String readDate;
    private boolean trash;
    private boolean answered;
    private boolean draft;
    private boolean forwarded;
    private String serviceStatus;
}
