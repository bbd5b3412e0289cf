/*
 * Lombok holder of a uid together with its TarifInfo.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class LifeInstitution {
    private String uid;
    private TarifInfo tarifInfo;
}
