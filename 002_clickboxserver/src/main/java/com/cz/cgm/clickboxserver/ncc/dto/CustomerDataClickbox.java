/*
 * Lombok data holder wrapping a CustomerDataResponse under the clickbox property.
 */
package com.cz.cgm.clickboxserver.ncc.dto;

import com.cz.cgm.clickboxapi.nevil.dto.CustomerDataResponse;

import lombok.Data;

@Data
public class CustomerDataClickbox {
    private CustomerDataResponse clickbox;
}
