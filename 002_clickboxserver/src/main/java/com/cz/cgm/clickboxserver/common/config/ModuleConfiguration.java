/*
 * Static helpers for the module's files. One writes the default clickbox.config containing the
 * given application version, one deletes an institution's stored SSO data, and one reports the
 * deployed version from application.properties. Failures are logged, or turned into an error
 * response, rather than thrown to the caller.
 */
package com.cz.cgm.clickboxserver.common.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.FileSystemUtils;

public class ModuleConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(ModuleConfiguration.class);

    /**
     * Vytvoří výchozí konfigurační soubor aplikace (clickbox.config)
     */
    public static void createConfig(String version) {
        logger.info("createConfig ({})", version);
        // The version argument is inserted verbatim as the app version value; every other setting
        // is a fixed default.
        String xml = "<configuration>\n" +
                "  <appSettings>\n" +
                "    <dir key=\"dtd\" value=\"data/clickbox/dtd\" />\n" +
                "    <dir key=\"xsd\" value=\"data/clickbox/xsd\" />\n" +
                "    <dir key=\"mnetin\" value=\"data/clickbox/mnetin\" />\n" +
                "    <dir key=\"mnetout\" value=\"data/clickbox/mnetout\" />\n" +
                "    <dir key=\"mnetarchiv\" value=\"data/clickbox/mnetarchiv\" />\n" +
                "    <file key=\"participants\" value=\"data/clickbox/participants.xml\" />\n" +
                "    <mode key=\"standalone\" value=\"0\" />\n" +
                "    <mode key=\"enableTest\" value=\"1\" />\n" +
                "    <mode key=\"noGrinder\" value=\"0\" />\n" +
                "    <mode key=\"noNcc\" value=\"0\" />\n" +
                "    <timer key=\"clickbox\" value=\"5\" />\n" +
                "    <timer key=\"ncc\" value=\"15\" />\n" +
                "    <timer key=\"grinder\" value=\"60\" />\n" +
                "    <timer key=\"distributor\" value=\"60\" />\n" +
                "    <logger key=\"life\" value=\"0\" />\n" +
                "    <logger key=\"clickbox\" value=\"0\" />\n" +
                "    <logger key=\"ncc\" value=\"0\" />\n" +
                String.format("    <version key=\"app\" value=\"%s\" />\n", version) +
                "    <version key=\"participants\" value=\"0\" />\n" +
                "    <outbox key=\"maxLoad\" value=\"25\" />\n" +
                "  </appSettings>\n" +
                "</configuration>";
        try {
            // Parent directories are created first so the write also succeeds on a fresh
            // installation. An existing file is overwritten, because Files.write truncates by
            // default.
            Files.createDirectories(Config.getClickboxConfigPath().getParent());
            Files.write(Config.getClickboxConfigPath(), xml.getBytes());
        } catch (IOException e) {
            // The error is only logged, so the caller cannot tell whether the file was written.
            logger.error("createConfig: {}", e.getMessage());
        }
    }

    /**
     * Smaže uložené SSO údaje instituce pro zadaný server
     */
    public static void cleanSsoDir(String serverId, String institutionId) {
        // The target is data/clickbox/sso/serverId/institutionId under the server path. serverId
        // goes through String.valueOf, so a null serverId gives a folder named null.
        Path ssoDir = Paths.get(Config.getServerPath(), "data", "clickbox", "sso", String.valueOf(serverId), institutionId);
        try {
            // This deletes the directory and everything in it; a path that does not exist is left
            // alone without an error.
            FileSystemUtils.deleteRecursively(ssoDir);
        } catch (IOException e) {
            logger.error("cleanSsoDir ({}): {}", ssoDir, e.getMessage());
        }
    }

    /**
     * Vrátí verzi nasazeného modulu
     */
    public static ResponseEntity<?> getWarVersion() {
        try {
            // The properties are read from the classpath on every call.
            Properties properties = PropertiesLoaderUtils.loadProperties(new ClassPathResource("application.properties"));
            // A missing app.version key still yields 200, with a null version.
            return new ResponseEntity<>(Collections.singletonMap("version", properties.getProperty("app.version")), HttpStatus.OK);
        } catch (IOException e) {
            return new ResponseEntity<>(Collections.singletonMap("error", e.getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
