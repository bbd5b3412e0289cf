/*
 * Lombok holder for sign-on data: a super-PIN flag, identity fields, and public, private and root
 * private keys kept as strings, not key objects.
 */
package com.cz.cgm.clickboxapi.dto;

import lombok.Data;

@Data
public class SingleSignOnModel {
    private boolean existSuperPin;
    private String cgmNumber;
    private String workingCredential;
    private String claim;
    private String familyName;
    private String givenName;
    private String gender;
    private String email;
    private String organisationName;
    private String publicKey;
    private String privateKey;
    private String rootPrivateKey;
}
