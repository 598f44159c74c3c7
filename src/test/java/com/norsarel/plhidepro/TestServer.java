package com.norsarel.plhidepro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;

/**
 * The stand-in server with the plugin's compiled classes (target/classes) loaded as its README
 * start command loads the jar. Config files given are written to plugins/PL-Hide-Pro/ first; unless
 * a config.yml is given, update checks and metrics are off and the release URLs point at a closed
 * port on this machine.
 */
final class TestServer implements AutoCloseable {

    final CraftServer server;
    final Path dataFolder;

    private TestServer(final Path dir, final Map<String, String> files, final String... flags) throws Exception {
        dataFolder = dir.resolve("plugins/PL-Hide-Pro");
        Files.createDirectories(dataFolder);
        Files.writeString(dataFolder.resolve("config.yml"), "update-checker:\n  enabled: false\n"
                + "  api-url: http://127.0.0.1:1/releases/latest\nauto-update:\n  download-url: http://127.0.0.1:1/PL-Hide-Pro.jar\n"
                + "metrics:\n  enabled: false\n");
        for (final Map.Entry<String, String> f : files.entrySet()) Files.writeString(dataFolder.resolve(f.getKey()), f.getValue());
        final List<String> all = Arrays.asList(flags);
        server = new CraftServer(dir.toFile(), all.contains("--folia"), !all.contains("--no-command-send-event"),
                !all.contains("--no-async-commands-event"), System.out);
        server.enableStandIns(all.stream().filter(f -> !f.startsWith("--")).toList());
        server.loadPlugin(PLHidePro.class.getProtectionDomain().getCodeSource().getLocation());
    }

    static TestServer start(final Path dir, final Map<String, String> files, final String... flags) throws Exception {
        return new TestServer(dir, files, flags);
    }

    /** Runs console lines; returns what was printed meanwhile. */
    List<String> run(final String... lines) throws InterruptedException {
        final int mark = server.output().size();
        for (final String line : lines) server.console(line);
        return new ArrayList<>(server.output().subList(mark, server.output().size()));
    }

    /** The top-level commands the player received last. */
    List<String> commands(final String player) {
        return ((CraftPlayer) server.getPlayerExact(player)).knownCommands();
    }

    void write(final String file, final String text) throws IOException {
        Files.writeString(dataFolder.resolve(file), text);
    }

    static void assertHas(final List<String> out, final String line) {
        assertTrue(out.contains(line), () -> "missing \"" + line + "\" in " + out);
    }

    @Override
    public void close() {
        server.stop();
    }
}
