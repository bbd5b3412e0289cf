/*
 * Lombok holder of name, description, content type and checksum strings.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class StoredDataDetails {
    private String name;
    private String description;
    private String contentType;
    private String checksum;
}
