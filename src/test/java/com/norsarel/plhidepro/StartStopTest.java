/*
 * Follows one plugin start and stop. Enabling writes every default config file, logs the platform,
 * publishes the API and leaves a task of the plugin pending. Closing the server disables the
 * plugin and clears both the API provider and the plugin's static instance.
 */
package com.norsarel.plhidepro;

import static com.norsarel.plhidepro.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.plhidepro.api.PLHideProServiceProvider;
import com.norsarel.plhidepro.config.ConfigManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {

    @Test
    void enableWritesDefaultsRegistersAndDisableCleansUp(@TempDir final Path dir) throws Exception {
        // The server is not opened in try-with-resources, because checks must run after close.
        final TestServer s = TestServer.start(dir, Map.of("brand.yml", "brand:\n  lines: [a, b]\n"));
        // Each name in CONFIG_FILES must exist as a regular .yml file in the data folder.
        for (final String name : ConfigManager.CONFIG_FILES) {
            assertTrue(Files.isRegularFile(s.dataFolder.resolve(name + ".yml")), name);
        }
        assertHas(s.server.output(), "[INFO] [PL-Hide-Pro]   Platform : PAPER");
        assertNotNull(PLHideProServiceProvider.get());
        final Plugin plugin = s.server.getPluginManager().getPlugin("PL-Hide-Pro");
        // With two brand lines configured, at least one task of the plugin is pending.
        assertTrue(s.server.getScheduler().pendingTasks(plugin) > 0, "brand animation task");

        // close stops the server, which disables the plugin.
        s.close();
        assertHas(s.server.output(), "[INFO] [PL-Hide-Pro] PL-Hide-Pro disabled.");
        // After disable, both the service provider and PLHidePro.get return null.
        assertNull(PLHideProServiceProvider.get());
        assertNull(PLHidePro.get());
    }
}
