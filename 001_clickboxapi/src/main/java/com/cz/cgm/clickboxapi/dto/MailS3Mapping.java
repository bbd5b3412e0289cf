/*
 * Lombok data holder linking a uuid and byte size to a message reference, with builder support.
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
public class MailS3Mapping {
    private String uuid;
    private long size;
    private String reference;
}
