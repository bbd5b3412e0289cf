/*
 * Lombok holder for ClickboxPropertyDto items plus a separate total that nothing ties to the list
 * size.
 */
package com.cz.cgm.clickboxapi.dto;

import java.util.List;

import lombok.Data;

@Data
public class ClickboxPropertyList {
    private List<ClickboxPropertyDto> clickboxProperties;
    private int total;
}
