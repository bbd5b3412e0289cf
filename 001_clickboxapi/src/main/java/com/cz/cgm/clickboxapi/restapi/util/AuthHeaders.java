package com.cz.cgm.clickboxapi.restapi.util;

public class AuthHeaders {

    /** Base64 "user:password" of the Clickbox servers among themselves (central server, eRepository). */
    private static final String AUTH_TOKEN = "Y2vnB5cwa3x5E1utM5xgo3b=";

    /**
     * Private constructor: only the static accessor is meant to be used, so no instances.
     */
    private AuthHeaders() {
    }

    public static String getAuthToken() {
        return AUTH_TOKEN;
    }
}
