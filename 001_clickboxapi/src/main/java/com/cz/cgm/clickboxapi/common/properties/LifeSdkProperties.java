/*
 * Holds four fixed client identification values (application id, version, platform, locale) and
 * one server URL chosen once from a test flag. Only the server URL differs between instances; the
 * other four getters return the same constants for every instance.
 */
package com.cz.cgm.clickboxapi.common.properties;

public class LifeSdkProperties {

    private static final String APPLICATION_ID = "CLICKBOX";
    private static final String VERSION = "1.0";
    private static final String PLATFORM = "JAVA";
    /**
     * The locale uses the underscore form language_COUNTRY, not a hyphenated tag.
     */
    private static final String LOCALE = "cs_CZ";
    private static final String LIFE_SERVER_TEST = "https://int.life.example/life";
    private static final String LIFE_SERVER_PROD = "https://life.example/life";

    private final String lifeServer;

    public LifeSdkProperties(boolean isTestServer) {
        this.lifeServer = isTestServer ? LIFE_SERVER_TEST : LIFE_SERVER_PROD;
    }

    public String getApplicationId() {
        return APPLICATION_ID;
    }

    public String getVersion() {
        return VERSION;
    }

    public String getPlatform() {
        return PLATFORM;
    }

    public String getLocale() {
        return LOCALE;
    }

    public String getLifeServer() {
        return lifeServer;
    }
}
