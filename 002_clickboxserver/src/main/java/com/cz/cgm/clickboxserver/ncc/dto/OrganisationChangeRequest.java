/*
 * Lombok data holder carrying institution, oldsapid, newsapid, tenantsapid, ico and zarizeni as
 * strings.
 */
package com.cz.cgm.clickboxserver.ncc.dto;

import lombok.Data;

@Data
public class OrganisationChangeRequest {
    private String institution;
    private String oldsapid;
    private String newsapid;
    private String tenantsapid;
    private String ico;
    private String zarizeni;
}
