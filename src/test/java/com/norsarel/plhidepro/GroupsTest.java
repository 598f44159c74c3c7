/*
 * Defines three groups and checks how a player's effective group is chosen. A player with no grant
 * gets the default, several matches merge into one group, and a rejoin triggers a fresh choice. A
 * GroupResolvedEvent listener records each resolution in order.
 */
package com.norsarel.plhidepro;

import static com.norsarel.plhidepro.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.plhidepro.api.events.GroupResolvedEvent;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: permission groups with parents, priorities and a default, merged per player. */
class GroupsTest {

    /**
     * base is the default and hides spawn and warp; vip has priority 10, inherits base and shows
     * spawn; builder has priority 5, is matched through build.group, hides home and shows warp.
     */
    private static final String GROUPS = """
            groups:
              base:
                default: true
                hide-commands: [spawn, warp]
              vip:
                priority: 10
                parents: [base]
                show-commands: [spawn]
              builder:
                permission: build.group
                priority: 5
                hide-commands: [home]
                show-commands: [warp]
            """;

    @Test
    void defaultGroupParentsPrioritiesAndMerge(@TempDir final Path dir) throws Exception {
        // back is blacklisted on its own, outside any group.
        try (TestServer s = TestServer.start(dir, Map.of("groups.yml", GROUPS, "blacklist.yml", "commands: [back]\n"))) {
            final List<String> resolved = new CopyOnWriteArrayList<>();
            s.run("plugin Essentials spawn warp home back", "plugin Other");
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void on(final GroupResolvedEvent e) { resolved.add(e.player().getName() + "=" + e.group().id()); }
            }, Bukkit.getPluginManager().getPlugin("Other"));

            // Alex gets vip through plhide.group.vip and builder through build.group, then the
            // reload and commands lines re-evaluate him.
            s.run("join Steve", "join Alex", "perm Alex plhide.group.vip true", "perm Alex build.group true",
                    "plhide reload", "commands Alex");
            assertFalse(s.commands("Steve").contains("spawn") || s.commands("Steve").contains("warp"));
            // Merged, Alex sees spawn through vip and warp through builder, both overriding base's
            // hides.
            assertTrue(s.commands("Alex").containsAll(List.of("spawn", "warp")), s.commands("Alex")::toString);
            // home stays hidden through builder and back through the blacklist.
            assertFalse(s.commands("Alex").contains("home") || s.commands("Alex").contains("back"));
            // The merged id lists base, builder and vip and takes priority 10, the highest of the
            // three.
            assertHas(s.run("plhide group Alex"), "[console] Player Alex -> group merged:base+builder+vip (priority 10)");
            // The first three resolutions are Steve in base, Alex in base before his grants, then
            // Alex in the merged group; later entries are not checked.
            assertEquals(List.of("Steve=base", "Alex=base", "Alex=merged:base+builder+vip"), resolved.subList(0, 3));

            // Bob matches only builder, so no merge happens and the group keeps its own id and
            // priority 5.
            s.run("join Bob", "perm Bob build.group true", "plhide reload");
            assertHas(s.run("plhide group Bob"), "[console] Player Bob -> group builder (priority 5)");
            // After quitting and joining again, Bob is reported in base, so his earlier grant does
            // not carry into the new session.
            assertHas(s.run("quit Bob", "join Bob", "plhide group Bob"), "[console] Player Bob -> group base (priority 0)");
        }
    }
}
