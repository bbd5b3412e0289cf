/*
 * Lombok holder with a single tarif string.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class TarifInfo {
    private String tarif;
}
