/*
 * Checks the fake replies to the plugin-list and version commands. The plugins a player sees
 * depend on groups, hide-always and op status. The test also covers a custom template for the
 * plugin list and the version template from brand.yml.
 */
package com.norsarel.plhidepro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6 and 7: spoofed /plugins and /version. */
class SpoofTest {

    /**
     * base hides worldedit in lower case, and this still hides WorldEdit; staff shows secret and
     * pl-hide-pro.
     */
    private static final String GROUPS = """
            groups:
              base:
                default: true
                hide-plugins: [worldedit]
              staff:
                show-plugins: [secret, pl-hide-pro]
            """;

    @Test
    void pluginListHidesPluginsPerGroup(@TempDir final Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir, Map.of("groups.yml", GROUPS, "plugins.yml", "hide-always: [Secret]\n"))) {
            s.run("plugin Essentials", "plugin WorldEdit", "plugin Secret", "join Steve", "join Mod", "perm Mod plhide.group.staff true",
                    "join Alex op", "perm Alex plhide.group.staff false", "plhide reload");
            // Steve sees only Essentials: WorldEdit is hidden by base, Secret by hide-always, and
            // the plugin's own name is left out too.
            assertEquals(List.of("[Steve] Plugins (1): Essentials"), s.run("as Steve /pl"));
            // Mod, in staff, sees all four plugins, Secret included despite hide-always.
            assertEquals(List.of("[Mod] Plugins (4): PL-Hide-Pro, Essentials, WorldEdit, Secret"), s.run("as Mod /plugins"));
            // Alex is an op and sees all four even with plhide.group.staff set false; /PL in upper
            // case is accepted.
            assertEquals(List.of("[Alex] Plugins (4): PL-Hide-Pro, Essentials, WorldEdit, Secret"), s.run("as Alex /PL"));
        }
    }

    @Test
    void customTemplateAndSpoofedAdmins(@TempDir final Path dir) throws Exception {
        // custom mode fills {1} with the count and {2} with the names; spoof-admins makes ops get
        // the spoofed list as well.
        try (TestServer s = TestServer.start(dir, Map.of(
                "plugins.yml", "spoof:\n  mode: custom\n  template: 'Mods ({1}): {2}'\n",
                "config.yml", "filters:\n  spoof-admins: true\nupdate-checker:\n  enabled: false\nmetrics:\n  enabled: false\n"))) {
            s.run("plugin Essentials", "join Alex op");
            // The op now gets the filtered list, with the plugin's own name left out.
            assertEquals(List.of("[Alex] Mods (1): Essentials"), s.run("as Alex /pl"));
        }
    }

    @Test
    void versionUsesTheBrandTemplate(@TempDir final Path dir) throws Exception {
        // {1} becomes the configured server name, and the other two placeholders both come out as
        // the version string.
        try (TestServer s = TestServer.start(dir, Map.of("brand.yml", "version:\n  template: '{1} {2} / {3}'\n  server-name: Vanilla\n"))) {
            s.run("join Steve");
            assertEquals(List.of("[Steve] Vanilla 1.21.8 / 1.21.8"), s.run("as Steve /version"));
        }
    }
}
