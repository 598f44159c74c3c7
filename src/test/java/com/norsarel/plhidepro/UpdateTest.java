package com.norsarel.plhidepro;

import static com.norsarel.plhidepro.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.plhidepro.util.UpdateChecker;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11 and 12: update check and download against a release server on this machine. */
class UpdateTest {

    /**
     * The exact bytes the jar URL returns; the downloaded file is compared against them byte for
     * byte.
     */
    private static final byte[] JAR = "new plugin jar".getBytes(StandardCharsets.UTF_8);

    private static HttpServer releases(final String tag) throws Exception {
        // Port 0 makes the system pick a free port, which callers read back through
        // getAddress().getPort().
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/releases/latest", ex -> {
            // The tag is inserted unescaped, so it must not contain quotes.
            final byte[] body = ("{\"tag_name\": \"" + tag + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.createContext("/PL-Hide-Pro.jar", ex -> {
            ex.sendResponseHeaders(200, JAR.length);
            ex.getResponseBody().write(JAR);
            ex.close();
        });
        http.start();
        return http;
    }

    private static Map<String, String> config(final int port, final boolean periodic) {
        // The periodic flag drives both update-checker and auto-update. Passing false keeps
        // scheduled runs out of the command tests, and metrics stay off.
        return Map.of("config.yml", "update-checker:\n  enabled: " + periodic
                + "\n  api-url: http://127.0.0.1:" + port + "/releases/latest\n"
                + "auto-update:\n  enabled: " + periodic + "\n  download-url: http://127.0.0.1:" + port + "/PL-Hide-Pro.jar\n"
                + "metrics:\n  enabled: false\n");
    }

    @Test
    void newerReleaseIsReportedAndDownloaded(@TempDir final Path dir) throws Exception {
        final HttpServer http = releases("1.2.0");
        try (TestServer s = TestServer.start(dir, config(http.getAddress().getPort(), false))) {
            // An online op is needed for the in-game notice asserted after the update.
            s.run("join Alex op");
            final List<String> check = s.run("plhide check", "wait 1500");
            // The plugin reports its own version as 1.0.0, so tag 1.2.0 counts as newer.
            assertHas(check, "[console] New version available: 1.2.0 (current: 1.0.0)");
            final List<String> update = s.run("plhide update", "wait 2000");
            assertHas(update, "[console] Update downloaded! Restart the server to apply (v1.2.0).");
            assertHas(update, "[Alex] [PL-Hide-Pro] Update v1.2.0 downloaded. Restart to apply.");
            // The download is written to the server's update folder under the jar's fixed name.
            assertArrayEquals(JAR, Files.readAllBytes(dir.resolve("plugins/update/PL-Hide-Pro.jar")));
        } finally {
            http.stop(0);
        }
    }

    @Test
    void sameReleaseAndUnreachableServer(@TempDir final Path dir) throws Exception {
        final HttpServer http = releases("1.0.0");
        final int port = http.getAddress().getPort();
        try (TestServer s = TestServer.start(dir, config(port, false))) {
            // When the tag equals the current 1.0.0, both check and update report up to date and
            // download nothing.
            assertHas(s.run("plhide check", "wait 1500"), "[console] You are running the latest version (v1.0.0).");
            assertHas(s.run("plhide update", "wait 1500"), "[console] You are running the latest version (v1.0.0).");
            // Stopping the HTTP server makes the next fetch fail. The failure must print the error
            // line and still leave no update folder behind.
            http.stop(0);
            assertHas(s.run("plhide check", "wait 1500"), "[console] Could not fetch latest version.");
            assertFalse(Files.exists(dir.resolve("plugins/update")));
        }
    }

    @Test
    void stopCancelsThePeriodicChecks(@TempDir final Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir, config(1, true))) {
            final Plugin plugin = s.server.getPluginManager().getPlugin("PL-Hide-Pro");
            // In periodic mode the plugin has two tasks pending, and none remain after both stop
            // calls.
            assertEquals(2, s.server.getScheduler().pendingTasks(plugin));
            PLHidePro.get().updateChecker().stop();
            PLHidePro.get().autoUpdater().stop();
            assertEquals(0, s.server.getScheduler().pendingTasks(plugin));
        }
    }

    @Test
    void versionsCompareByNumber() {
        // A leading "v" is accepted and each part compares as a number, so 1.10.0 beats 1.9.0.
        // Equal, older and non-numeric tags are not newer.
        assertTrue(UpdateChecker.isNewer("1.0.0", "v1.2.0"));
        assertTrue(UpdateChecker.isNewer("1.9.0", "1.10.0"));
        assertFalse(UpdateChecker.isNewer("1.2.0", "1.2.0"));
        assertFalse(UpdateChecker.isNewer("2.0.0", "1.9.9"));
        assertFalse(UpdateChecker.isNewer("1.0.0", "latest"));
    }
}
