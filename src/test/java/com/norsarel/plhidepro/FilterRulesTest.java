/*
 * Each test starts a server with Essentials and WorldEdit test plugins and writes one combination
 * of filter files. It then compares which of five known commands Steve receives. The differences
 * show which rule FilterEngine lets decide when plugin rules, the whitelist, the blacklist, regex
 * patterns and the default disagree.
 */
package com.norsarel.plhidepro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rule chain of FilterEngine, in its order, seen in the tree a player is sent. */
class FilterRulesTest {

    /** Of help, home, spawn, warp, wand: those Steve is sent. */
    private static List<String> visible(final Path dir, final Map<String, String> files) throws Exception {
        try (TestServer s = TestServer.start(dir, files)) {
            s.run("plugin Essentials home spawn warp", "plugin WorldEdit wand", "join Steve");
            // The filter keeps the order of the list Steve was sent, so each expected list follows
            // that order, not the order of the names here.
            return s.commands("Steve").stream().filter(List.of("help", "home", "spawn", "warp", "wand")::contains).toList();
        }
    }

    @Test
    void pluginRulesComeBeforeTheLists(@TempDir final Path dir) throws Exception {
        // Hiding Essentials removes home, spawn and warp; showing WorldEdit keeps wand even though
        // it is blacklisted, so plugin rules win over the lists.
        assertEquals(List.of("help", "wand"), visible(dir, Map.of(
                "plugins.yml", "hide:\n  Essentials: true\nshow:\n  WorldEdit: true\n",
                "blacklist.yml", "commands: [wand]\n")));
    }

    @Test
    void aWhitelistAnswersEveryCommand(@TempDir final Path dir) throws Exception {
        // With a whitelist present, every command not on it is hidden, and spawn stays visible
        // although the blacklist also names it.
        assertEquals(List.of("help", "spawn"), visible(dir, Map.of(
                "whitelist.yml", "commands: [help, spawn]\n",
                "blacklist.yml", "commands: [spawn]\n")));
    }

    @Test
    void blacklistThenRegexSkippingInvalidPatterns(@TempDir final Path dir) throws Exception {
        // home is hidden by the blacklist and spawn by '^sp'; the unparseable '[' pattern is
        // skipped, and the other rules still apply.
        assertEquals(List.of("help", "wand", "warp"), visible(dir, Map.of(
                "blacklist.yml", "commands: [home]\n",
                "regex.yml", "patterns: ['^sp', '[']\non-match: HIDE\n")));
    }

    @Test
    void regexOnMatchShowAndDefaultHide(@TempDir final Path dir) throws Exception {
        // default-hide hides anything no rule matches; '^h' with on-match given in lower case as
        // show keeps help and home.
        assertEquals(List.of("help", "home"), visible(dir, Map.of(
                "regex.yml", "patterns: ['^h']\non-match: show\n",
                "config.yml", "filters:\n  default-hide: true\nupdate-checker:\n  enabled: false\nmetrics:\n  enabled: false\n")));
    }

    @Test
    void negatedEntriesHideThemAndShowTheRest(@TempDir final Path dir) throws Exception {
        // The negated entry '!warp' hides warp and shows every other command, overriding
        // default-hide for help, home, spawn and wand.
        assertEquals(List.of("help", "home", "spawn", "wand"), visible(dir, Map.of(
                "blacklist.yml", "commands: ['!warp']\n",
                "config.yml", "filters:\n  default-hide: true\nupdate-checker:\n  enabled: false\nmetrics:\n  enabled: false\n")));
    }
}
