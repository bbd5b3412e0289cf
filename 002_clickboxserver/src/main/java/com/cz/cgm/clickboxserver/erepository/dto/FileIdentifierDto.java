/*
 * Lombok carrier for a repository file: identifiers, content bytes, extension and local path.
 */
package com.cz.cgm.clickboxserver.erepository.dto;

import java.nio.file.Path;

import lombok.Data;

@Data
public class FileIdentifierDto {
    private String fileId;
    private String repository;
    private byte[] fileContent;
    private String fileExtension;
    private Path filePath;
}
