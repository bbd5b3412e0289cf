/*
 * Lombok body selecting data by sapId and data type.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class FetchDataRequest {
    private String sapId;
    private String dataType;
}
