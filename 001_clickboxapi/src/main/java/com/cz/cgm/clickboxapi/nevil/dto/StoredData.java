/*
 * Lombok holder for one stored item; its metadata is raw bytes, which Jackson reads and writes as
 * Base64 text.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class StoredData {
    private String id;
    private String sapId;
    private String createdAt;
    private byte[] metadata;
    private StoredDataAttachment attachment;
}
