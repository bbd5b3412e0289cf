package com.cz.cgm.clickboxserver.erepository.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;

import java.nio.charset.StandardCharsets;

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

        FileIdentifierDto added = eRepositoryService.putFileToRepository(new MockMultipartFile("file", "smlouva.pdf", "application/pdf", content),
                "contracts", httpHeaders).getBody();
        FileIdentifierDto file = new FileIdentifierDto();
        file.setFileId(added.getFileId());
        file.setRepository("contracts");

        FileIdentifierDto read = eRepositoryService.getFileFromRepository(file, httpHeaders).getBody();
        assertArrayEquals(content, read.getFileContent());
        assertEquals("pdf", read.getFileExtension());
        assertEquals("{\"result\":\"OK\"}", eRepositoryService.deleteFile(file, httpHeaders).getBody());
        assertThrows(ClickboxException.class, () -> eRepositoryService.getFileFromRepository(file, httpHeaders));
    }
}
