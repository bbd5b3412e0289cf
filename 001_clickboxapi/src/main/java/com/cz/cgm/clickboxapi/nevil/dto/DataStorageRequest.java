/*
 * Lombok request body: a CREATE or UPDATE action, two SAP ids, tarif, institution uid, ico, an icz
 * list, e-mail, a timestamp string and signature details.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import java.util.List;

import lombok.Data;

@Data
public class DataStorageRequest {
    private DataStorageRequestAction action;
    private String corporateAccountSapId;
    private String tenantSapId;
    private String tarif;
    private String lifeInstitutionUid;
    private String ico;
    private List<String> icz;
    private String communicationEmail;
    private String timestamp;
    private DataStorageRequestSignatureInfo signatureInfo;
}
