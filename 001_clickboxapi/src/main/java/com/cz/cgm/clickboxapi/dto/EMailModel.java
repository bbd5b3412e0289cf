/*
 * Lombok data holder for a single address string.
 */
package com.cz.cgm.clickboxapi.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class EMailModel {
    /**
     * Lombok names the getter getEMail, from which Jackson would derive "email"; the annotation
     * keeps the JSON name "eMail".
     */
    @JsonProperty("eMail")
    private String eMail;
}
