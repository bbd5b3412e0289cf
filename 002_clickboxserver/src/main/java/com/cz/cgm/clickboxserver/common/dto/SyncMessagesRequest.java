/*
 * A data holder for the vxinstitutionuid and timestamp strings, with accessors, equals and
 * toString generated by Lombok.
 */
package com.cz.cgm.clickboxserver.common.dto;

import lombok.Data;

@Data
public class SyncMessagesRequest {
    private String vxinstitutionuid;
    private String timestamp;
}
