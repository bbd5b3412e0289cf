// Stand-in for the CGM LIFE client SDK (com.jalmenex.life), which is not available here: only what the Clickbox code calls.
package com.jalmenex.life.security.dto;

/** Registration request: the service booked for the practice, its region and the registering application. */
public class RegisterInstitution {

    private final String region;
    private final String service;
    private final String actingSAMClient;

    public RegisterInstitution(String region, String service, String actingSAMClient) {
        this.region = region;
        this.service = service;
        this.actingSAMClient = actingSAMClient;
    }

    public String getRegion() {
        return region;
    }

    public String getService() {
        return service;
    }

    public String getActingSAMClient() {
        return actingSAMClient;
    }
}
