/*
 * Checks that the DaSta endpoints of ClickboxController refuse paths outside the folder they may
 * read. A JUnit temp folder stands for such a path, and a report file is written into it.
 */
package com.cz.cgm.clickboxserver.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cz.cgm.clickboxserver.ServerRoot;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

class ClickboxControllerTest {

    @Test
    void dastaEndpointsReadOnlyTheDevelopersFolder(@TempDir Path elsewhere) throws Exception {
        ServerRoot.prepare();
        ClickboxController controller = new ClickboxController("test", null);
        Path report = Files.writeString(elsewhere.resolve("RLL00001.xml"), "<dasta/>");

        // getDasta with the folder and getDasta2 with a file in it both throw
        // ResponseStatusException carrying FORBIDDEN, even though the file exists.
        assertEquals(HttpStatus.FORBIDDEN, assertThrows(ResponseStatusException.class, () -> controller.getDasta(elsewhere.toString())).getStatus());
        assertEquals(HttpStatus.FORBIDDEN, assertThrows(ResponseStatusException.class, () -> controller.getDasta2(report.toString(), "4")).getStatus());
    }
}
