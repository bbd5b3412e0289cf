/*
 * Lombok data holder for an id with separate prod and test string values.
 */
package com.cz.cgm.clickboxapi.dto;

import lombok.Data;

@Data
public class DistributorClickboxServerSettings {
    private String id;
    private String prod;
    private String test;
}
