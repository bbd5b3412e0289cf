/*
 * Moves files between callers and a remote file repository by pairing SOAP calls for metadata with
 * REST calls for the file content. Adding prepares a metadata string over SOAP and uploads the
 * bytes over REST. Reading first loads metadata to learn the extension, downloads the content, and
 * passes it through a temporary file into a byte array. Uploads from multipart requests are staged
 * in a temporary file and then follow the add path. Deleting goes through SOAP alone and wraps its
 * result as JSON.
 */
package com.cz.cgm.clickboxserver.erepository.service;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public class ERepositoryService {

    private static final Logger logger = LoggerFactory.getLogger(ERepositoryService.class);
    /**
     * Both helpers are created with each service instance, so the RestTemplate inside RestService
     * is built once per ERepositoryService and reused for all its calls.
     */
    private final SoapService soapService = new SoapService();
    private final RestService restService = new RestService();

    public ResponseEntity<FileIdentifierDto> addFileToRepository(FileIdentifierDto fileIdentifierDto, HttpHeaders requestHeaders) {

        // Metadata must be ready before the upload because RestService sends it as the metadata
        // query parameter together with the file bytes.
        String metadata = this.soapService.prepareMetadataForAdd(fileIdentifierDto, requestHeaders);
        return this.restService.addFile(fileIdentifierDto.getFilePath(), requestHeaders, metadata);
    }

    public ResponseEntity<FileIdentifierDto> getFileFromRepository(FileIdentifierDto fileIdentifierDto, HttpHeaders requestHeaders) {

        FileIdentifierDto fileMetaData = soapService.loadFileMetadata(fileIdentifierDto, requestHeaders);
        // The caller's DTO is changed here; the extension must be set before the temp file below
        // is created, since it forms that file's suffix.
        fileIdentifierDto.setFileExtension(fileMetaData.getFileExtension());

        ResponseEntity<Resource> resourceResponseEntity = this.restService.getFile(fileIdentifierDto, requestHeaders);
        FileIdentifierDto identifierDto = new FileIdentifierDto();

        try {

            // For fileId "abc" and extension "pdf", the temp file gets prefix "abc" and suffix
            // ".pdf".
            Path tempFile = Files.createTempFile(fileIdentifierDto.getFileId(), "." + fileIdentifierDto.getFileExtension());
            try {
                this.restService.saveFile(resourceResponseEntity, tempFile);

                identifierDto.setFileId(fileIdentifierDto.getFileId());
                identifierDto.setFileExtension(fileIdentifierDto.getFileExtension());
                identifierDto.setFileContent(ServerUtils.readFileToByteArray(tempFile));
                identifierDto.setFilePath(fileMetaData.getFilePath());
            } finally {
                // The content is already held in the DTO as bytes, so the temp file is removed
                // whether or not saving and reading succeed.
                Files.deleteIfExists(tempFile);
            }
        } catch (IOException e) {
            logger.error("getFileFromRepository - " + e.getMessage());
            throw new ClickboxException(e.getMessage());
        }

        // The body is a fresh DTO carrying the ID, the extension, the content and the metadata's
        // path, while the status is the one returned by the download.
        return new ResponseEntity<>(identifierDto, resourceResponseEntity.getStatusCode());
    }

    /**
     * The full metadata and download round trip is made only to read the body's content length.
     */
    public long getFileSize(FileIdentifierDto fileIdentifierDto, HttpHeaders requestHeaders) {

        FileIdentifierDto fileMetaData = soapService.loadFileMetadata(fileIdentifierDto, requestHeaders);
        fileIdentifierDto.setFileExtension(fileMetaData.getFileExtension());

        ResponseEntity<Resource> resourceResponseEntity = this.restService.getFile(fileIdentifierDto, requestHeaders);

        try {
            if (Objects.nonNull(resourceResponseEntity.getBody())) {
                return resourceResponseEntity.getBody().contentLength();
            } else {
                // A return of 0 covers a missing body, a read failure and a truly empty file
                // alike.
                return 0;
            }
        } catch (IOException e) {
            logger.error("Nelze zjistit velikost souboru: " + e.getMessage());
            return 0;
        }
    }

    public ResponseEntity<FileIdentifierDto> putFileToRepository(MultipartFile multipartFile, String repository, HttpHeaders httpHeaders) {
        try (InputStream inputStream = multipartFile.getInputStream()) {

            // keep only the file name so a client-supplied path cannot leave the temp directory; a temp file of its own per upload
            Path tempFile = Files.createTempFile(null, FilenameUtils.getName(multipartFile.getOriginalFilename()));
            try {
                // REPLACE_EXISTING is required because createTempFile has already made an empty
                // file at this path; without it the copy would fail with
                // FileAlreadyExistsException.
                Files.copy(inputStream, tempFile, StandardCopyOption.REPLACE_EXISTING);

                FileIdentifierDto fileIdentifierDto = new FileIdentifierDto();
                fileIdentifierDto.setFilePath(tempFile);
                fileIdentifierDto.setRepository(repository);
                // "report.pdf" yields "pdf", and a name with no dot yields an empty extension.
                fileIdentifierDto.setFileExtension(FilenameUtils.getExtension(multipartFile.getOriginalFilename()));

                // The temp file is deleted only after this call returns, and RestService reads its
                // bytes during the call.
                return this.addFileToRepository(fileIdentifierDto, httpHeaders);
            } finally {
                Files.deleteIfExists(tempFile);
            }
        } catch (Exception e) {
            logger.error("putFileToRepository - " + e.getMessage());
            // Every failure, including a ClickboxException from the upload itself, is rethrown as
            // a new ClickboxException carrying only the message.
            throw new ClickboxException(e.getMessage());
        }
    }

    public ResponseEntity<String> deleteFile(FileIdentifierDto fileIdentifierDto, HttpHeaders requestHeaders) {

        String metadata = this.soapService.deleteFile(fileIdentifierDto, requestHeaders);
        // The SOAP result string is returned as {"result": value} with status 200, whatever that
        // string contains.
        return new ResponseEntity<>(new Gson().toJson(Collections.singletonMap("result", metadata)), HttpStatus.OK);
    }
}
