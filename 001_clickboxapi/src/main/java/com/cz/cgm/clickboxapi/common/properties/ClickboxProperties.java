/*
 * Picks one of two fixed server base URLs from a test flag when constructed; the field is final,
 * so the choice cannot change afterwards.
 */
package com.cz.cgm.clickboxapi.common.properties;

public class ClickboxProperties {

    private static final String CLICKBOX_SERVER_TEST = "https://staging.portal.example/clickbox";
    private static final String CLICKBOX_SERVER_PROD = "https://portal.example/clickbox";

    private final String clickboxServer;

    public ClickboxProperties(boolean isTestServer) {
        // true selects the staging constant and false the production one.
        this.clickboxServer = isTestServer ? CLICKBOX_SERVER_TEST : CLICKBOX_SERVER_PROD;
    }

    public String getClickboxServer() {
        return clickboxServer;
    }
}
