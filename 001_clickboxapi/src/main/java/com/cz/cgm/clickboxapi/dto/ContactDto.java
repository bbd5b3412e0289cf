/*
 * Lombok data holder for a contact's number, public key text, mail address and physician flag.
 */
package com.cz.cgm.clickboxapi.dto;

import lombok.Data;

@Data
public class ContactDto {
    private String cgmNumber;
    private String publicKey;
    private String mailAddress;
    private boolean physician;
}
