/*
 * Lombok data holder for one numbered property name and value tied to a cgmNumber.
 */
package com.cz.cgm.clickboxapi.dto;

import lombok.Data;

@Data
public class ClickboxPropertyDto {
    private int id;
    private String cgmNumber;
    private String property;
    private String value;
}
