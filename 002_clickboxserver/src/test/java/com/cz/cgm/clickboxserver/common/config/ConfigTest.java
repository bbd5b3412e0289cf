/*
 * Tests Config on an institution created for each test under a random uid. createInstitution
 * writes the institution's default config file and enters it into the clickbox config.
 * removeInstitution takes out that entry, the file, and the inbox, outbox, archive and error
 * folders of the uid, so tests leave nothing behind. Values are read back as flat maps whose keys
 * join section and property with an underscore, e.g. institution_tarif. The tests change
 * properties and directories, and check that a file which fails to parse is left untouched.
 */
package com.cz.cgm.clickboxserver.common.config;

import com.cz.cgm.clickboxserver.ServerRoot;
import com.cz.cgm.clickboxserver.common.dto.ConfigDirectories;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigTest {
    /**
     * The random UUID keeps the institutions of different tests and runs apart.
     */
    private final String uid = UUID.randomUUID().toString();
    private Path institutionConfig;

    @BeforeEach
    void createInstitution() throws Exception {
        ServerRoot.prepare();
        Config.createInstitutionDefaultConfigFile("1000123", "01300000001", uid, "KEY", "inst@example.invalid", "cs",
                "true", null, null, "1");
        institutionConfig = Config.getInstitutionConfigPath(uid);
    }

    @AfterEach
    void removeInstitution() throws Exception {
        Config.removeInstitutionFromClickboxConfigFile(uid);
        Files.deleteIfExists(institutionConfig);
        // Each of the four box folders holds a subfolder named by the uid; all four are deleted
        // recursively.
        for (String box : new String[]{"inbox", "outbox", "archive", "error"}) {
            FileSystemUtils.deleteRecursively(Paths.get(Config.getServerPath(), "data", "clickbox", box, uid));
        }
    }

    @Test
    void institutionConfigIsCreatedAndEnteredIntoClickboxConfig() {
        Map<String, String> institution = Config.getAllInstitutionConfigVariables(uid);
        assertEquals("01300000001", institution.get("institution_cgmnumber"));
        assertEquals("KEY", institution.get("institution_institutionkey"));
        assertTrue(Files.isDirectory(Paths.get(institution.get("dir_inbox"))));
        // By default the error box resolves to data/clickbox/error/<uid> under the server path.
        assertEquals(Paths.get(Config.getServerPath(), "data", "clickbox", "error", uid), Config.getBoxPath(institutionConfig, "error"));

        Map<String, String> clickbox = Config.getAllConfigVariables();
        // The clickbox config points to the institution file with a relative path under the key
        // config_<uid>.
        assertEquals("data/clickbox/config/" + uid + ".config", clickbox.get("config_" + uid));
        assertFalse(clickbox.get("timer_clickbox").isEmpty());

        Config.removeInstitutionFromClickboxConfigFile(uid);
        assertFalse(Config.getAllConfigVariables().containsKey("config_" + uid));
    }

    @Test
    void propertyIsChangedAndAddedAndBackupRestoredOnParseError() throws Exception {
        // Changes a property that already exists in the institution section.
        Config.modifyConfigProperty(institutionConfig, "institution", "tarif", "11");
        // Writes a property into a section the file did not have yet; it reads back as fix_inbox.
        Config.modifyConfigProperty(institutionConfig, "fix", "inbox", "1");
        Map<String, String> institution = Config.getAllInstitutionConfigVariables(uid);
        assertEquals("11", institution.get("institution_tarif"));
        assertEquals("1", institution.get("fix_inbox"));

        // An unclosed document makes the next modify fail to parse. The file must then keep its
        // exact bytes, and no file with the suffix "backup" may remain.
        Files.write(institutionConfig, "<configuration><appSettings>".getBytes());
        Config.modifyConfigProperty(institutionConfig, "institution", "tarif", "99");
        assertEquals("<configuration><appSettings>", new String(Files.readAllBytes(institutionConfig)));
        assertFalse(Files.exists(Paths.get(institutionConfig + "backup")));
    }

    @Test
    void directoriesAreChanged() {
        ConfigDirectories directories = new ConfigDirectories();
        directories.setInbox("/tmp/clickbox-inbox-" + uid);
        // Only inbox is set on the DTO. The check on outbox below shows that the other boxes keep
        // their default paths.
        assertTrue(Config.modifyConfigDirectories(institutionConfig, "dir", directories));
        assertEquals(Paths.get("/tmp/clickbox-inbox-" + uid), Config.getBoxPath(institutionConfig, "inbox"));
        assertEquals(Paths.get(Config.getServerPath(), "data", "clickbox", "outbox", uid), Config.getBoxPath(institutionConfig, "outbox"));
    }
}
