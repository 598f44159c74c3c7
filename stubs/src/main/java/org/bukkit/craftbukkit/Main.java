/*
 * Stand-in server (stubs/): the command line. java -jar standin-server.jar [--folia] [--with A,B]
 * [--no-command-send-event] [--no-async-commands-event] <plugin.jar>... then one console line per
 * input line (see README).
 */
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Main {

    private Main() {
    }

    public static void main(final String[] args) throws Exception {
        boolean folia = false;
        boolean commandSendEvent = true;
        boolean asyncCommandsEvent = true;
        final List<String> with = new ArrayList<>();
        final List<File> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--folia" -> folia = true;
                case "--no-command-send-event" -> commandSendEvent = false;
                case "--no-async-commands-event" -> asyncCommandsEvent = false;
                case "--with" -> with.addAll(List.of(args[++i].split(",")));
                default -> jars.add(new File(args[i]));
            }
        }
        final CraftServer server = new CraftServer(new File("."), folia, commandSendEvent, asyncCommandsEvent, System.out);
        server.print("[INFO] Starting " + server.getName() + " " + server.getVersion() + (folia ? " (Folia)" : ""));
        server.enableStandIns(with);
        for (final File jar : jars) server.loadPlugin(jar.toURI().toURL());
        final boolean echo = System.console() == null;
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (echo) server.print("> " + line);
            // Here "stop" ends the input loop and is never passed to console(), so no listener or
            // plugin command sees it; on a Bukkit server, stop is run as an ordinary server
            // command.
            if (line.trim().equals("stop")) break;
            try {
                server.console(line);
            } catch (final RuntimeException ex) {
                server.print("[console] Could not run that line: " + ex);
            }
        }
        server.print("[INFO] Stopping the server");
        server.stop();
        System.exit(0);
    }
}
