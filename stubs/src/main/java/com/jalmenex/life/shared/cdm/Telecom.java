// Stand-in for the CGM LIFE client SDK (com.jalmenex.life), which is not available here: only what the Clickbox code calls.
package com.jalmenex.life.shared.cdm;

public class Telecom {

    private final TelecomType type;
    private final String telecomData;

    public Telecom(TelecomType type, String telecomData) {
        this.type = type;
        this.telecomData = telecomData;
    }

    public TelecomType getType() {
        return type;
    }

    public String getTelecomData() {
        return telecomData;
    }
}
