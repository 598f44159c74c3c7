/*
 * Covers the optional integrations: a brand line sent on join and rotated on a timer, PacketEvents
 * removing entries from the command tree, PlaceholderAPI placeholders, and LuckPerms permission
 * changes seen without a reload. Plugin names passed as start flags turn on the matching test
 * plugins.
 */
package com.norsarel.plhidepro;

import static com.norsarel.plhidepro.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 4, 8, 14 and 17: PacketEvents, the brand, PlaceholderAPI and LuckPerms. */
class IntegrationsTest {

    @Test
    void brandIsSentOnJoinAndAnimated(@TempDir final Path dir) throws Exception {
        // Two brand lines rotate every 100 ms; {name} and {displayname} both become Steve, and the
        // <red> tag is not printed.
        try (TestServer s = TestServer.start(dir, Map.of("brand.yml",
                "brand:\n  lines: ['<red>Hi {name}', 'Bye {displayname}']\n  update-period-ms: 100\n"))) {
            final List<String> join = s.run("join Steve").stream().filter(l -> l.contains("brand")).toList();
            // The join may show either line, so both are accepted.
            assertTrue(join.get(0).equals("[Steve brand] Hi Steve") || join.get(0).equals("[Steve brand] Bye Steve"), join::toString);
            final List<String> later = s.run("wait 600");
            // 600 ms spans several 100 ms periods, so both lines show up.
            assertTrue(later.contains("[Steve brand] Bye Steve") && later.contains("[Steve brand] Hi Steve"), later::toString);
        }
    }

    @Test
    void packetEventsRemovesHiddenCommandsFromTheTree(@TempDir final Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir, Map.of("blacklist.yml", "commands: [home]\n"), "PacketEvents")) {
            // Startup logs that PacketEvents was found.
            assertHas(s.server.output(), "[INFO] [PL-Hide-Pro]   PE       : YES");
            s.run("plugin Essentials home", "join Steve", "join Alex op");
            // Sending the tree produces exactly one line, and home, written with its leading space
            // to avoid partial matches, must be absent from it.
            final List<String> out = s.run("sendtree Steve", "wait 200");
            assertEquals(1, out.size(), out::toString);
            assertTrue(out.get(0).startsWith("[Steve commands] ") && !out.get(0).contains(" home"), out::toString);
            s.run("sendtree Alex");
            // Alex, an op, still receives home in the tree.
            assertTrue(s.commands("Alex").contains("home"));
        }
    }

    @Test
    void packetEventsFiltersTheTreeOnAServerWithoutCommandSendEvents(@TempDir final Path dir) throws Exception {
        // With neither the command send event nor the async event, PacketEvents alone has to
        // filter the tree.
        try (TestServer s = TestServer.start(dir, Map.of("blacklist.yml", "commands: [home]\n"),
                "PacketEvents", "--no-command-send-event", "--no-async-commands-event")) {
            s.run("plugin Essentials home", "join Steve", "wait 200");
            // plhide stays in the list, so only the blacklisted entry was taken out.
            assertTrue(s.commands("Steve").contains("plhide") && !s.commands("Steve").contains("home"), s.commands("Steve")::toString);
        }
    }

    @Test
    void placeholders(@TempDir final Path dir) throws Exception {
        // Three blacklist entries, including the namespaced minecraft:tp, give a hidden count of
        // 3; base is the default group with priority 4.
        try (TestServer s = TestServer.start(dir, Map.of("blacklist.yml", "commands: [tp, minecraft:tp, help]\n",
                "groups.yml", "groups:\n  base:\n    default: true\n    priority: 4\n"), "PlaceholderAPI")) {
            s.run("join Steve");
            // The four placeholders expand to the version, the group id, its priority and the
            // hidden count.
            assertEquals(List.of("[papi] 1.0.0 base 4 3"),
                    s.run("papi Steve %plhide_version% %plhide_group% %plhide_group_priority% %plhide_hidden_count%"));
        }
    }

    @Test
    void luckPermsChangeShowsAtOnce(@TempDir final Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir, Map.of("groups.yml",
                "groups:\n  base:\n    default: true\n    hide-commands: [spawn]\n  vip:\n    show-commands: [spawn]\n"), "LuckPerms")) {
            assertHas(s.server.output(), "[INFO] [PL-Hide-Pro]   LuckPerms: YES");
            s.run("plugin Essentials spawn", "join Steve", "join Alex");
            // Alex gets the permission through a plain grant and Steve through LuckPerms; each is
            // followed by a commands line, with no reload in between.
            s.run("perm Alex plhide.group.vip true", "commands Alex", "lp Steve plhide.group.vip true", "commands Steve");
            // Only the LuckPerms change takes effect at once: Alex still lacks spawn while Steve
            // has it.
            assertFalse(s.commands("Alex").contains("spawn"));
            assertTrue(s.commands("Steve").contains("spawn"));
        }
    }
}
