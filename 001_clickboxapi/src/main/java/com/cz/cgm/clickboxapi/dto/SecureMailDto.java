/*
 * Lombok holder for one message: reference, transaction, sender, metadata string, service type and
 * send time, plus per-user and per-file mapping lists.
 */
package com.cz.cgm.clickboxapi.dto;

import java.time.ZonedDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SecureMailDto {
    private String reference;
    private String transaction;
    private String senderMail;
    private String metaData;
    private String serviceType;
    /**
     * ZonedDateTime keeps its offset; Converters.zdtToLocal turns it into local time in the fixed
     * zone.
     */
    private ZonedDateTime sendOn;
    private List<MailUserMappingDto> mailUserMappingDtos;
    private List<MailS3Mapping> mailS3MappingDtos;
}
