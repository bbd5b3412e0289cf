/*
 * Lombok wrapper for a list of DataResponse items.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import java.util.List;

import lombok.Data;

@Data
public class DataResponses {
    private List<DataResponse> dataResponses;
}
