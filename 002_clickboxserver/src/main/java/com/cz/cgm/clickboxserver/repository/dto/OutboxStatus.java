/*
 * Status of an outbox message, each constant stored as a single letter.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import java.util.Arrays;

public enum OutboxStatus {
    NEW("N"), SEND("S"), DELIVERED("D"), ERROR("E"), IMPORTED("I");

    private final String statusChar;

    OutboxStatus(String statusChar) {
        this.statusChar = statusChar;
    }

    public static String getStatusChar(OutboxStatus status) {
        // A null status throws NullPointerException here.
        return status.statusChar;
    }

    public static OutboxStatus getStatusFromChar(String statusChar) {
        // The match ignores case, so "d" gives DELIVERED; an unknown letter or null gives null.
        return Arrays.stream(values()).filter(s -> s.statusChar.equalsIgnoreCase(statusChar)).findFirst().orElse(null);
    }
}
