/*
 * Lombok holder for a certificate serial, a JWT checksum and encrypted metadata, all kept as
 * strings, with builder support.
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
public class SingleSignOn {
    private String certificateSN;
    private String checksumJWT;
    private String encryptedMetaData;
}
