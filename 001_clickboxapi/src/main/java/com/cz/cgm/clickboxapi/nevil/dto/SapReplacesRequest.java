/*
 * Lombok body with sapid and ico; the all-lower-case sapid gives a different JSON key from sapId
 * in SapReplaceDto.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class SapReplacesRequest {
    private String sapid;
    private String ico;
}
