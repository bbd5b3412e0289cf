/*
 * Lombok holder of login results as strings: uid, JWT, three keys and an activation date.
 */
package com.cz.cgm.clickboxapi.institution.exchange;

import lombok.Data;

@Data
public class LoggedInstitution {
    private String institutionUid;
    private String jwtToken;
    private String credentialKey;
    private String privateKey;
    private String publicKey;
    private String activationDate;
}
