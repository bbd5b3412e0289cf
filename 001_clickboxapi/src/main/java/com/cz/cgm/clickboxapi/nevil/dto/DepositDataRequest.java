/*
 * Lombok body naming a sapId and data type, with StoredDataDetails and a metadata string.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class DepositDataRequest {
    private String sapId;
    private String dataType;
    private StoredDataDetails dataDetails;
    private String metadata;
}
