/*
 * Two template kinds, mapped by constant name in JSON.
 */
package com.cz.cgm.clickboxapi.dto;

public enum Type {
    NEW_MAIL, REGISTRATION
}
