/*
 * Two constants naming a side of a message, mapped by constant name in JSON.
 */
package com.cz.cgm.clickboxapi.dto;

public enum SecureMailType {
    SENDER, RECEIVER
}
