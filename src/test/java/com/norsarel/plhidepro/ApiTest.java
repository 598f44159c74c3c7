/*
 * Checks the API object that other plugins fetch from the service provider. One ordinary player
 * and one op are used, and the test covers command evaluation, the effective group, the matching
 * groups and the bypass answer.
 */
package com.norsarel.plhidepro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.plhidepro.api.PLHideProAPI;
import com.norsarel.plhidepro.api.PLHideProServiceProvider;
import com.norsarel.plhidepro.filters.FilterResult;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: the API other plugins get from PLHideProServiceProvider. */
class ApiTest {

    @Test
    void apiAnswersForAPlayer(@TempDir final Path dir) throws Exception {
        // Only home is blacklisted, and base is the default group with priority 3.
        try (TestServer s = TestServer.start(dir, Map.of("blacklist.yml", "commands: [home]\n",
                "groups.yml", "groups:\n  base:\n    default: true\n    priority: 3\n"))) {
            s.run("join Steve", "join Alex op");
            final PLHideProAPI api = PLHideProServiceProvider.get();
            final Player steve = Bukkit.getPlayerExact("Steve");
            assertEquals("1.0.0", api.getVersion());
            // HOME in upper case still comes back HIDE, so evaluation ignores the case of the
            // command.
            assertEquals(FilterResult.HIDE, api.evaluateCommand(steve, "HOME"));
            assertEquals(FilterResult.SHOW, api.evaluateCommand(steve, "warp"));
            assertEquals("base", api.getEffectiveGroup(steve).id());
            // Steve matches exactly one group, the default one.
            assertEquals(1, api.getMatchingGroups(steve).size());
            assertFalse(api.hasBypass(steve));
            // Alex joined as op, and ops bypass filtering with the configuration used here.
            assertTrue(api.hasBypass(Bukkit.getPlayerExact("Alex")));
        }
    }
}
