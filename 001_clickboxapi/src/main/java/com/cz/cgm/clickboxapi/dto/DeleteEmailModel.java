/*
 * Lombok holder for a list of message references together with one SecureMailType value.
 */
package com.cz.cgm.clickboxapi.dto;

import java.util.List;

import lombok.Data;

@Data
public class DeleteEmailModel {
    private List<String> references;
    private SecureMailType secureMailType;
}
