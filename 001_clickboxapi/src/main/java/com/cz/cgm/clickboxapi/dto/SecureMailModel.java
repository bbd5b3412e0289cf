/*
 * Lombok holder pairing one SecureMailDto with one SessionKeysDto.
 */
package com.cz.cgm.clickboxapi.dto;

import lombok.Data;

@Data
public class SecureMailModel {
    private SecureMailDto secureMail;
    private SessionKeysDto sessionKey;
}
