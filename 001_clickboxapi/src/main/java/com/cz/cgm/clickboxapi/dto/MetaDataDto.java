/*
 * Lombok holder for message metadata: subject, HTML body, character set, recipient list and
 * AttachmentDto entries, with builder support.
 */
package com.cz.cgm.clickboxapi.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetaDataDto {
    private String subject;
    private String bodyHTMLEditor;
    private String characterSet;
    private List<String> to;
    private List<AttachmentDto> attachments;
}
