/*
 * Lombok @Data holder describing one attachment of a SendMailRequest: file path, name, id,
 * repository and a temporary flag.
 */
package com.cz.cgm.clickboxapi.api.exchange;

import lombok.Data;

@Data
public class AttachmentsRequest {
    private String filepath;
    private String filename;
    private String fileid;
    private boolean temporary;
    private String repository;
}
