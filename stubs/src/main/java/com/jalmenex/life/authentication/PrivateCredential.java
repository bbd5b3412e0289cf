// Stand-in for the CGM LIFE client SDK (com.jalmenex.life), which is not available here: only what the Clickbox code calls.
package com.jalmenex.life.authentication;

import java.security.PrivateKey;

public class PrivateCredential {

    private final PublicCredential publicCredential;
    private final PrivateKey privateKey;

    public PrivateCredential(PublicCredential publicCredential, PrivateKey privateKey) {
        this.publicCredential = publicCredential;
        this.privateKey = privateKey;
    }

    public PublicCredential getPublicCredential() {
        return publicCredential;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
