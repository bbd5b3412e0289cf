/*
 * Lombok wrapper for a list of Tenant entries.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import java.util.List;

import lombok.Data;

@Data
public class CustomerDataResponse {
    private List<Tenant> tenants;
}
