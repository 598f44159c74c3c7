/*
 * Starts the server in Folia mode and checks that the platform line reports FOLIA. It then checks
 * that scheduled work still runs: the brand lines rotate for a player, and the update check
 * reports its failure on the console.
 */
package com.norsarel.plhidepro;

import static com.norsarel.plhidepro.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: on Folia the plugin runs through FoliaSchedulerAdapter. */
class FoliaTest {

    @Test
    void foliaSchedulersRunTheTasks(@TempDir final Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir, Map.of("brand.yml", "brand:\n  lines: [one, two]\n",
                "blacklist.yml", "commands: [tp]\n"), "--folia")) {
            assertHas(s.server.output(), "[INFO] [PL-Hide-Pro]   Platform : FOLIA");
            s.run("join Steve");
            // The 700 ms wait gives the brand rotation and the update check time to run; the
            // configured release address cannot be reached, so the check fails.
            final List<String> out = s.run("plhide update", "wait 700");
            assertTrue(out.contains("[Steve brand] one") && out.contains("[Steve brand] two"), out::toString);
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[console] ") && l.contains("Could not check for updates")), out::toString);
        }
    }
}
