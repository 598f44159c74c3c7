/*
 * Has players type commands that the default group or the blacklist hides, and checks that those
 * commands stop with the configured message. Visible commands, and any command typed by an op,
 * still run. It also covers a listener that cancels the plugin's CommandFilterEvent, and the
 * config switch that turns blocking off.
 */
package com.norsarel.plhidepro;

import static com.norsarel.plhidepro.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsarel.plhidepro.api.events.CommandFilterEvent;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: a hidden command typed by a player does not run. */
class BlockingTest {

    /**
     * spawn is hidden through the default group and home through the blacklist; messages.yml sets
     * the reply, and its <red> tag does not appear in the printed line.
     */
    private static final Map<String, String> FILES = Map.of(
            "groups.yml", "groups:\n  base:\n    default: true\n    hide-commands: [spawn]\n",
            "blacklist.yml", "commands: [home]\n",
            "messages.yml", "command-hidden: '<red>Nope.'\n");

    @Test
    void hiddenCommandsAreBlockedWhateverTheirCase(@TempDir final Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir, FILES)) {
            // The Essentials test plugin registers spawn, home and warp and prints a "ran /<name>"
            // line when one of them runs.
            s.run("plugin Essentials spawn home warp", "join Steve", "join Alex op");
            // /SPAWN shows that blocking ignores case, and /home x shows that arguments after the
            // label do not stop the match.
            assertEquals(List.of("[Steve] Nope.", "[Steve] Nope.", "[Steve] Essentials: ran /warp"),
                    s.run("as Steve /SPAWN", "as Steve /home x", "as Steve /warp"));
            // Alex is an op and bypasses the filter, so spawn runs for him.
            assertHas(s.run("as Alex /spawn"), "[Alex] Essentials: ran /spawn");
        }
    }

    @Test
    void aCancelledCommandFilterEventLetsTheCommandThrough(@TempDir final Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir, FILES)) {
            s.run("plugin Essentials spawn home", "join Steve");
            // The listener cancels the filter event only for home, which lets that command run
            // while spawn stays blocked.
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void on(final CommandFilterEvent e) { e.setCancelled(e.command().equals("home")); }
            }, Bukkit.getPluginManager().getPlugin("Essentials"));
            assertEquals(List.of("[Steve] Essentials: ran /home", "[Steve] Nope."), s.run("as Steve /home", "as Steve /spawn"));
        }
    }

    @Test
    void blockingCanBeSwitchedOff(@TempDir final Path dir) throws Exception {
        // This config.yml replaces the default test one, so update checks and metrics are switched
        // off again here alongside block-hidden-execution.
        try (TestServer s = TestServer.start(dir, Map.of("blacklist.yml", "commands: [home]\n",
                "config.yml", "filters:\n  block-hidden-execution: false\nupdate-checker:\n  enabled: false\nmetrics:\n  enabled: false\n"))) {
            s.run("plugin Essentials home", "join Steve");
            // With blocking off, the blacklisted home still runs.
            assertEquals(List.of("[Steve] Essentials: ran /home"), s.run("as Steve /home"));
        }
    }
}
