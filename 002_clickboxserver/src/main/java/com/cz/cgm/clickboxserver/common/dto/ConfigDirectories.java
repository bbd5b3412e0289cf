/*
 * Lombok data holder pairing a vxinstitutionuid with inbox, outbox, error and archive values.
 */
package com.cz.cgm.clickboxserver.common.dto;

import lombok.Data;

@Data
public class ConfigDirectories {
    private String vxinstitutionuid;
    private String inbox;
    private String outbox;
    private String error;
    private String archive;
}
