// Stand-in for the CGM LIFE client SDK (com.jalmenex.life), which is not available here: only what the Clickbox code calls.
package com.jalmenex.life.authentication;

public class PublicCredential {

    private final String claim;

    public PublicCredential(String claim) {
        this.claim = claim;
    }

    public String getClaim() {
        return claim;
    }
}
