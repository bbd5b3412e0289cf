// Stand-in for the CGM LIFE client SDK (com.jalmenex.life), which is not available here: only what the Clickbox code calls.
package com.jalmenex.life.shared.cdm;

public class TelecomType {

    private final String code;

    public TelecomType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
