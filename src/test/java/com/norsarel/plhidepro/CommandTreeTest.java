/*
 * Checks the top-level command list a player receives when home and tp are blacklisted. It covers
 * the command send event path, the async-event fallback used when that event is missing, ops and
 * holders of the bypass permission, and an op once op-bypass is switched off.
 */
package com.norsarel.plhidepro;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 and 3: hidden commands are left out of the tree a player is sent; bypass sees all. */
class CommandTreeTest {

    /**
     * Both entries go to the blacklist in their bare form; no namespaced forms are listed.
     */
    private static final Map<String, String> HIDE_HOME = Map.of("blacklist.yml", "commands: [home, tp]\n");

    @Test
    void commandSendEventHidesBlacklistedCommands(@TempDir final Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir, HIDE_HOME)) {
            s.run("plugin Essentials home warp", "join Steve");
            final List<String> tree = s.commands("Steve");
            assertFalse(tree.contains("home"), tree::toString);
            // Only the bare label is removed: essentials:home still reaches the player, and warp
            // stays.
            assertTrue(tree.contains("warp") && tree.contains("essentials:home"), tree::toString);
        }
    }

    @Test
    void withoutThatEventTheAsyncEventHidesThem(@TempDir final Path dir) throws Exception {
        // This flag starts the server without PlayerCommandSendEvent, so registering that listener
        // fails with a logged warning and the async event has to do the hiding.
        try (TestServer s = TestServer.start(dir, HIDE_HOME, "--no-command-send-event")) {
            TestServer.assertHas(s.server.output(), "[WARNING] [PL-Hide-Pro] Failed to register listener for "
                    + "PlayerCommandSendEvent: Unable to find handler list for event org.bukkit.event.player.PlayerCommandSendEvent");
            s.run("plugin Essentials home warp", "join Steve");
            assertFalse(s.commands("Steve").contains("home"));
            assertTrue(s.commands("Steve").contains("warp"));
        }
    }

    @Test
    void opsAndBypassPermissionSeeEverythingUnlessOpBypassIsOff(@TempDir final Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir, HIDE_HOME)) {
            // Steve gets plhide.bypass, and the reload and commands lines follow so that his list
            // is rebuilt with the grant in effect.
            s.run("plugin Essentials home", "join Alex op", "join Steve", "perm Steve plhide.bypass true", "plhide reload", "commands Steve");
            // Alex, an op, sees both blacklisted commands.
            assertTrue(s.commands("Alex").contains("tp") && s.commands("Alex").contains("home"));
            // Steve now sees home through the bypass permission.
            assertTrue(s.commands("Steve").contains("home"));
        }
        // A second server starts in the same folder with op-bypass off and only tp blacklisted;
        // this config.yml also turns update checks and metrics off again.
        try (TestServer s = TestServer.start(dir, Map.of("config.yml", "filters:\n  op-bypass: false\nupdate-checker:\n  enabled: false\nmetrics:\n  enabled: false\n",
                "blacklist.yml", "commands: [tp]\n"))) {
            s.run("join Alex op");
            // With op-bypass off, the op loses tp but keeps give, which no rule hides.
            assertFalse(s.commands("Alex").contains("tp"));
            assertTrue(s.commands("Alex").contains("give"));
        }
    }
}
