/*
 * Checks that bStats metrics start, and write their config folder, only when the config leaves
 * them on. It also checks that editing a config file while the server runs reloads the plugin and
 * changes what a player is sent.
 */
package com.norsarel.plhidepro;

import static com.norsarel.plhidepro.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13 (bStats metrics) and job 16 (reload on a changed file). */
class MetricsAndReloadTest {

    @Test
    void metricsStartOnlyWhenEnabled(@TempDir final Path dir) throws Exception {
        // This config.yml turns update checks off but does not mention metrics, and metrics start.
        try (TestServer s = TestServer.start(dir, Map.of("config.yml", "update-checker:\n  enabled: false\n"))) {
            assertHas(s.server.output(), "[INFO] [PL-Hide-Pro] Metrics started (id=0)");
            // Starting metrics writes the bStats config with a server UUID.
            assertTrue(Files.readString(dir.resolve("plugins/bStats/config.yml")).contains("serverUuid:"));
        }
        final Path other = dir.resolve("off");
        // The default test config turns metrics off, so neither the log line nor the bStats folder
        // appears.
        try (TestServer s = TestServer.start(other, Map.of())) {
            assertFalse(s.server.output().contains("[INFO] [PL-Hide-Pro] Metrics started (id=0)"));
            assertFalse(Files.exists(other.resolve("plugins/bStats")));
        }
    }

    @Test
    void anEditOfTheSameSizeReloadsThePlugin(@TempDir final Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir, Map.of("blacklist.yml", "commands: [home]\n"))) {
            s.run("plugin Essentials home warp", "join Steve");
            assertTrue(s.commands("Steve").contains("warp"));
            // home and warp have the same length, so the file size does not change, yet the reload
            // must still happen.
            s.write("blacklist.yml", "commands: [warp]\n");
            // Up to three seconds are allowed for the edit to be noticed and applied before the
            // list is resent.
            final List<String> out = s.run("wait 3000", "commands Steve");
            assertHas(out, "[INFO] [PL-Hide-Pro] Dynamic config reload complete.");
            // warp is now hidden and home shown again.
            assertFalse(s.commands("Steve").contains("warp"));
            assertTrue(s.commands("Steve").contains("home"));
        }
    }
}
