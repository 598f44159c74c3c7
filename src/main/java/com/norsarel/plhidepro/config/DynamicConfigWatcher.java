/*
 * Watches the data folder for created or modified .yml files and reloads the plugin once edits
 * settle. The constructor reads the debounce and logging settings, registers the folder with a
 * WatchService and prepares a daemon thread. start launches the thread unless
 * dynamic-reload.enabled is false, and stop ends the loop and closes the service. The thread
 * records the time of the latest relevant event in lastChangeTime; after debounceMs without new
 * events it passes plugin.reload to the scheduler's global executor instead of running it itself.
 */
package com.norsarel.plhidepro.config;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.util.DebugLogger;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

public final class DynamicConfigWatcher {

    private final PLHidePro plugin;
    private final DebugLogger debug;
    private final WatchService watchService;
    private final WatchKey watchKey;
    private final Thread watchThread;
    /**
     * Cleared by stop; the loop checks it once per pass, so it ends within about one 250 ms sleep.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Time in milliseconds of the latest relevant event; zero means no reload is pending, so the
     * field doubles as the pending flag.
     */
    private final AtomicLong lastChangeTime = new AtomicLong(0);
    /**
     * Replaced in the constructor from dynamic-reload.debounce-ms; the initial value matches that
     * setting's fallback.
     */
    private volatile long debounceMs = 1000L;
    private volatile boolean logReloads = true;

    /**
     * The config manager must already be usable because settings are read here. createDirectories
     * runs first because registering a missing directory throws. The watch is not recursive, so
     * only files directly in the data folder count.
     */
    public DynamicConfigWatcher(@NotNull final PLHidePro plugin, @NotNull final DebugLogger debug) throws IOException {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.debug = Objects.requireNonNull(debug, "debug");
        this.debounceMs = plugin.configManager().main().getLong("dynamic-reload.debounce-ms", 1000L);
        this.logReloads = plugin.configManager().main().getBoolean("dynamic-reload.log-reloads", true);

        this.watchService = FileSystems.getDefault().newWatchService();
        final Path dataDir = plugin.getDataFolder().toPath();

        Files.createDirectories(dataDir);
        this.watchKey = dataDir.register(
                watchService,
                StandardWatchEventKinds.ENTRY_MODIFY,
                StandardWatchEventKinds.ENTRY_CREATE
        );

        this.watchThread = new Thread(this::watchLoop, "PLHidePro-ConfigWatcher");
        // A daemon thread does not keep the JVM alive at shutdown.
        this.watchThread.setDaemon(true);
    }

    /**
     * Only the enabled flag is read here; debounce and logging were fixed at construction. A
     * Thread can be started only once, so a second call throws IllegalThreadStateException.
     */
    public void start() {
        if (!plugin.configManager().main().getBoolean("dynamic-reload.enabled", true)) {
            debug.debug("Dynamic config reload disabled by config");
            return;
        }
        watchThread.start();
        debug.info("Dynamic config watcher started (debounce=" + debounceMs + "ms)");
    }

    /**
     * Once the service is closed, a later poll throws ClosedWatchServiceException, which the
     * catch-all logs; the cleared running flag then ends the loop. An interrupt during the sleep
     * ends the loop at once.
     */
    public void stop() {
        running.set(false);
        try {
            watchKey.cancel();
            watchService.close();
            watchThread.interrupt();
        } catch (IOException ex) {
            debug.warn("Error closing config watcher: " + ex.getMessage());
        }
    }

    /**
     * Uses the non-blocking poll plus a 250 ms sleep rather than take, so the quiet-period check
     * still runs when no events arrive.
     */
    private void watchLoop() {
        while (running.get()) {
            try {
                final WatchKey key = watchService.poll();
                if (key == null) {
                    // Quiet period: fire a pending reload once the debounce has elapsed
                    if (lastChangeTime.get() > 0 && System.currentTimeMillis() - lastChangeTime.get() >= debounceMs) {
                        lastChangeTime.set(0);
                        triggerReload();
                    }
                    Thread.sleep(250L);
                    continue;
                }

                for (final WatchEvent<?> event : key.pollEvents()) {
                    final Path changed = (Path) event.context();
                    if (changed == null) continue;

                    // Lowercased, so "Config.YML" also passes the .yml test.
                    final String name = changed.toString().toLowerCase();
                    if (!name.endsWith(".yml") || name.endsWith(".bak")) continue;

                    // Every modify counts, even one that keeps the file's size (a value 5 edited
                    // to 6). Each change pushes the timer forward, so the reload waits until edits
                    // stop and a burst of events gives one reload.
                    lastChangeTime.set(System.currentTimeMillis());
                    debug.debug("Config file changed: " + name);
                }
                // reset re-arms the key; without it the service queues no further events for the
                // folder.
                key.reset();

                // Just after events this rarely fires, because lastChangeTime was only just set.
                // With a 1000 ms debounce, the reload usually comes from the quiet-period branch
                // about 1000 to 1250 ms after the last event.
                final long now = System.currentTimeMillis();
                final long elapsed = now - lastChangeTime.get();
                if (lastChangeTime.get() > 0 && elapsed >= debounceMs) {
                    lastChangeTime.set(0);
                    triggerReload();
                }

            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable t) {
                debug.warn("Config watcher error: " + t.getMessage());
            }
        }
    }

    /**
     * Runs on the watcher thread but hands the actual reload to the scheduler's global executor. A
     * failure there is logged as severe and never reaches the watcher loop.
     */
    private void triggerReload() {
        if (logReloads) {
            plugin.getLogger().info("Dynamic config reload triggered by file change...");
        }
        plugin.scheduler().executeGlobal(plugin, () -> {
            try {
                plugin.reload();
                if (logReloads) {
                    plugin.getLogger().info("Dynamic config reload complete.");
                }
            } catch (Throwable t) {
                plugin.getLogger().severe("Dynamic config reload failed: " + t.getMessage());
            }
        });
    }
}
