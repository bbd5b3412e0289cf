/*
 * Lombok holder for one answer: guid, sapId, request and obtain times as strings, and StoredData
 * items.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import java.util.List;

import lombok.Data;

@Data
public class DataResponse {
    private String guid;
    private String sapId;
    private String requestedAt;
    private String obtainedAt;
    private List<StoredData> storedData;
}
