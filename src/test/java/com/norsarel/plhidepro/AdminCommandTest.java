/*
 * Drives the admin command from the console and as a player. It checks each sub-command's reply
 * text, the denial line shown when a permission is missing, and the tab-completion lists for
 * sub-commands, debug values and player names.
 */
package com.norsarel.plhidepro;

import static com.norsarel.plhidepro.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10: /plhide and its sub-commands, permissions and tab completion. */
class AdminCommandTest {

    @Test
    void subCommands(@TempDir final Path dir) throws Exception {
        // base is the default group and hides tp, so Steve lands in base with priority 0, a Hide
        // list of tp and an empty Show list.
        try (TestServer s = TestServer.start(dir, Map.of("groups.yml", "groups:\n  base:\n    default: true\n    hide-commands: [tp]\n"))) {
            s.run("join Steve");
            assertHas(s.run("plhide"), "[console] /plhide group <player> - show player's group");
            assertHas(s.run("plhide reload"), "[console] [PL-Hide-Pro] Configuration reloaded.");
            // A bare debug only reports the current value, and an argument that is not on sets
            // debug to false; here x does.
            assertEquals(List.of("[console] Debug mode set to true.", "[console] Debug is currently true.",
                    "[console] Debug mode set to false."), s.run("plhide debug on", "plhide debug", "plhide debug x"));
            // plhidepro is accepted as an alias and ver as version; the line ends with the
            // platform name.
            assertEquals(List.of("[console] PL-Hide-Pro 1.0.0 on PAPER"), s.run("plhidepro ver"));
            assertEquals(List.of("[console] Player Steve -> group base (priority 0)", "[console] Hide: tp | Show: "),
                    s.run("plhide group Steve"));
            // Only the prefix is compared, because the cache counters depend on the lookups made
            // earlier in the test.
            assertTrue(s.run("plhide stats").get(0).startsWith("[console] Cache stats: perm[h="));
            // An unknown player name produces a single not-found line and nothing else.
            assertEquals(List.of("[console] Player not found: Bob"), s.run("plhide group Bob"));
        }
    }

    @Test
    void permissionsOfPlayers(@TempDir final Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir, Map.of())) {
            s.run("join Steve", "join Alex");
            final String denied = "[Steve] You don't have permission to do that.";
            // Without any grant, Steve is refused reload, debug, check and a group lookup for
            // another player, each with the same line.
            assertEquals(List.of(denied, denied, denied, denied), s.run("as Steve /plhide reload", "as Steve /plhide debug on",
                    "as Steve /plhide check", "as Steve /plhide group Alex"));
            // Looking up his own group is allowed even without a permission; no configured group
            // matches him here.
            assertEquals(List.of("[Steve] Player Steve has no matching group."), s.run("as Steve /plhide group Steve"));
            // Granting only plhide.reload opens that one sub-command to Steve.
            s.run("perm Steve plhide.reload true");
            assertHas(s.run("as Steve /plhide reload"), "[Steve] [PL-Hide-Pro] Configuration reloaded.");
        }
    }

    @Test
    void tabCompletion(@TempDir final Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir, Map.of())) {
            s.run("join Steve", "join Sam");
            // A trailing space asks for the first argument, so all seven sub-commands come back in
            // this order.
            assertEquals(List.of("[Steve tab] reload, debug, version, group, stats, update, check"), s.run("tab Steve /plhide "));
            // Matching ignores case: ST completes to stats alone.
            assertEquals(List.of("[Steve tab] stats"), s.run("tab Steve /plhide ST"));
            // plhp works as a further alias, and the debug argument completes to on and off.
            assertEquals(List.of("[Steve tab] on, off"), s.run("tab Steve /plhp debug "));
            final List<String> names = s.run("tab Steve /plhide group s");
            // Both names start with s, ignoring case, and may come back in either order, so both
            // orders are accepted.
            assertTrue(names.equals(List.of("[Steve tab] Steve, Sam")) || names.equals(List.of("[Steve tab] Sam, Steve")), names::toString);
        }
    }
}
