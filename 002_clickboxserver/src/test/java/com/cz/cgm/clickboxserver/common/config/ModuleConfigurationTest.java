/*
 * Checks that ModuleConfiguration.createConfig writes a clickbox config whose values Config reads
 * back, and that getWarVersion reports version 1.0.0. The first test saves the config bytes and
 * writes them back in finally, so the rewrite does not leak into other tests.
 */
package com.cz.cgm.clickboxserver.common.config;

import com.cz.cgm.clickboxserver.ServerRoot;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ModuleConfigurationTest {

    @Test
    void createdConfigIsReadBackByConfig() throws Exception {
        ServerRoot.prepare();
        byte[] original = Files.readAllBytes(Config.getClickboxConfigPath());
        try {
            // Rewrites the whole clickbox config for app version 9.1.0. The keys asserted below
            // show the defaults it writes, e.g. timer_clickbox 5 and outbox_maxLoad 25.
            ModuleConfiguration.createConfig("9.1.0");
            Map<String, String> variables = Config.getAllConfigVariables();
            assertEquals("9.1.0", variables.get("version_app"));
            assertEquals("1", variables.get("mode_enableTest"));
            assertEquals("5", variables.get("timer_clickbox"));
            assertEquals("data/clickbox/participants.xml", variables.get("file_participants"));
            assertEquals("25", variables.get("outbox_maxLoad"));
        } finally {
            Files.write(Config.getClickboxConfigPath(), original);
        }
    }

    @Test
    void warVersionIsTheDeployedVersion() {
        assertEquals(Map.of("version", "1.0.0"), ModuleConfiguration.getWarVersion().getBody());
    }
}
