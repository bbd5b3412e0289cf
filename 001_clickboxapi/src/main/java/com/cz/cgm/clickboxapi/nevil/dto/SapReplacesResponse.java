/*
 * Lombok wrapper for a list of SapReplaceDto items.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import java.util.List;

import lombok.Data;

@Data
public class SapReplacesResponse {
    private List<SapReplaceDto> sapReplaces;
}
