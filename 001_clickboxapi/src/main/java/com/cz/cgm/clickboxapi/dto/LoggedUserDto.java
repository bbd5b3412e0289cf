/*
 * Lombok data holder for one logged-in session: institution uid, session id and JWT with their
 * long expiry values, EC key objects, and the user's name, e-mail and activation date.
 */
package com.cz.cgm.clickboxapi.dto;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoggedUserDto {
    private String institutionUid;
    private String jSessionId;
    /**
     * Key fields hold parsed EC key objects, the form VxCrypto.createECPublicKey and
     * createECPrivateKey return, not encoded strings.
     */
    private ECPrivateKey credentialKey;
    private String workingCredentials;
    private ECPublicKey publicKey;
    private ECPrivateKey privateKey;
    private String email;
    private String firstName;
    private String lastName;
    private String activationDate;
    private String jwtToken;
    private long jwtTokenExpiry;
    private long jSessionIdExpiry;
}
