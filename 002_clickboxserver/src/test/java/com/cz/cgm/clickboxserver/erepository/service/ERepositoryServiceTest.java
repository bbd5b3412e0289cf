/*
 * Tests ERepositoryService against the stub repository. The first test puts a file, reads it back
 * with its content and extension, deletes it, and expects a read after the delete to throw
 * ClickboxException. The second test uploads several files in turn: one named like a file already
 * in the system temp folder, and names containing +, & and =. Each must read back its own bytes,
 * and the temp file must keep its content. Both tests set the AIS type and URL headers on every
 * call.
 */
package com.cz.cgm.clickboxserver.erepository.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockMultipartFile;

import stubs.StubsApplication;

class ERepositoryServiceTest {

    @BeforeAll
    static void startStubs() throws Exception {
        StubsApplication.startOnce();
    }

    @Test
    void fileIsPutReadBackAndDeleted() {
        ERepositoryService eRepositoryService = new ERepositoryService();
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("X-CGM-AISTYPE", "AMICUS");
        httpHeaders.set("X-CGM-AISURL", "localhost/amicus");
        byte[] content = "%PDF-1.4 smlouva".getBytes(StandardCharsets.UTF_8);

        // The returned DTO carries the id the repository assigned. A new DTO holding only that id
        // and the repository name is enough to read and delete the file.
        FileIdentifierDto added = eRepositoryService.putFileToRepository(new MockMultipartFile("file", "smlouva.pdf", "application/pdf", content),
                "contracts", httpHeaders).getBody();
        FileIdentifierDto file = new FileIdentifierDto();
        file.setFileId(added.getFileId());
        file.setRepository("contracts");

        FileIdentifierDto read = eRepositoryService.getFileFromRepository(file, httpHeaders).getBody();
        assertArrayEquals(content, read.getFileContent());
        // The extension comes from the upload name smlouva.pdf.
        assertEquals("pdf", read.getFileExtension());
        // Delete answers with the JSON body {"result":"OK"}.
        assertEquals("{\"result\":\"OK\"}", eRepositoryService.deleteFile(file, httpHeaders).getBody());
        // Once the file is deleted, reading it throws instead of returning an empty DTO.
        assertThrows(ClickboxException.class, () -> eRepositoryService.getFileFromRepository(file, httpHeaders));
    }

    @Test
    void uploadsOfTheSameNameAndMetadataWithQueryCharactersAreKeptApart() throws Exception {
        ERepositoryService eRepositoryService = new ERepositoryService();
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("X-CGM-AISTYPE", "AMICUS");
        httpHeaders.set("X-CGM-AISURL", "localhost/amicus");
        // a file of the same name that another upload has just put in the temp folder
        Path other = Files.createTempFile("smlouva", ".pdf");
        Files.write(other, "%PDF-1.4 jiná smlouva".getBytes(StandardCharsets.UTF_8));
        try {
            // The characters +, & and = carry meaning in URL query strings, so these names check
            // that each upload comes back under its own name and content.
            for (String name : List.of(other.getFileName().toString(), "program.c++", "zapis.r&d", "vzorec.a=b")) {
                byte[] content = ("obsah " + name).getBytes(StandardCharsets.UTF_8);
                FileIdentifierDto file = eRepositoryService.putFileToRepository(new MockMultipartFile("file", name, "application/octet-stream", content),
                        "contracts", httpHeaders).getBody();
                FileIdentifierDto read = eRepositoryService.getFileFromRepository(file, httpHeaders).getBody();
                assertArrayEquals(content, read.getFileContent());
                // The expected extension is the text after the last dot, e.g. "c++" for
                // program.c++ and "a=b" for vzorec.a=b.
                assertEquals(name.substring(name.lastIndexOf('.') + 1), read.getFileExtension());
                eRepositoryService.deleteFile(file, httpHeaders);
            }
            // Uploading under the same name must not overwrite the file that was already in the
            // temp folder.
            assertArrayEquals("%PDF-1.4 jiná smlouva".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(other));
        } finally {
            Files.deleteIfExists(other);
        }
    }
}
