/*
 * Lombok holder of a sapId together with its ico.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class SapReplaceDto {
    private String sapId;
    private String ico;
}
