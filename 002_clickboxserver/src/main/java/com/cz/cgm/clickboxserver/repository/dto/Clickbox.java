/*
 * Lombok data class with a builder; when Jackson serializes it, properties left null are omitted
 * from the JSON.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Clickbox {
    private String vxinstitutionuid;
    private String cgmnumber;
    private String email;
    private String zarizeni;
    private String pracoviste;
    private String tarif;
    private String delivery;
    private String version;
}
