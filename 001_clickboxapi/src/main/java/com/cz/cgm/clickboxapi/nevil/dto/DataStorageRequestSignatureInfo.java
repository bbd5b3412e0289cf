/*
 * Lombok holder for certificate details: a nested subject plus validity end, fingerprint, issuer
 * and serial as strings.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class DataStorageRequestSignatureInfo {
    private DataStorageRequestSignatureInfoSubject subject;
    private String validTo;
    private String fingerprint;
    private String issuer;
    private String serial;
}
