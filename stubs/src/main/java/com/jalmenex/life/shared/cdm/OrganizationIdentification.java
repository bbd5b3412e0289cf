// Stand-in for the CGM LIFE client SDK (com.jalmenex.life), which is not available here: only what the Clickbox code calls.
package com.jalmenex.life.shared.cdm;

public class OrganizationIdentification {

    private final String type;
    private final String identificationNumber;

    public OrganizationIdentification(String type, String identificationNumber) {
        this.type = type;
        this.identificationNumber = identificationNumber;
    }

    public String getType() {
        return type;
    }

    public String getIdentificationNumber() {
        return identificationNumber;
    }
}
