/*
 * Polls the releases API on an async schedule, first after 60 seconds and then every six hours.
 * When the reported version is newer than the running one, it streams the jar from the configured
 * download URL into the server's update folder. UpdateChecker's static methods do the fetch and
 * the version comparison, while this class owns a separate HTTP client that follows redirects.
 * After one successful download, the updateDownloaded flag makes every later check return at once
 * for the life of this instance. Online admins may then be told through the global scheduler.
 */
package com.norsarel.plhidepro.util;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.config.ConfigManager;
import com.norsarel.plhidepro.platform.SchedulerAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Periodically checks for new PL-Hide-Pro releases and downloads updates.
 * Uses {@link UpdateChecker} for fetching and version comparison.
 *
 * <p>When auto-update is enabled, the plugin will:
 * <ol>
 *   <li>Check for a new version every 6 hours</li>
 *   <li>Compare the remote version with the running version</li>
 *   <li>Download the new JAR into the server's update folder</li>
 *   <li>Notify the console and, if configured, online admins</li>
 * </ol>
 *
 * <p>The downloaded JAR only takes effect after a server restart, which replaces the plugin JAR
 * of the same name with it.</p>
 */
public final class AutoUpdater {

    /**
     * Fixed name of the saved jar in the update folder; the default download URL also ends in it.
     */
    private static final String DOWNLOAD_FILENAME = "PL-Hide-Pro.jar";

    private final PLHidePro plugin;
    private final DebugLogger debug;
    private final ConfigManager config;
    private final HttpClient http;
    /**
     * Set only after the file has been fully copied; once true, checkAndDownload skips every
     * further check.
     */
    private final AtomicBoolean updateDownloaded = new AtomicBoolean(false);

    /**
     * Last tag fetched, set even when it is not newer; null until a fetch succeeds.
     */
    private final AtomicReference<String> latestVersion = new AtomicReference<>();
    /**
     * Handle of the repeating check; null before start, when disabled, and after stop.
     */
    private SchedulerAdapter.ScheduledTask task;

    public AutoUpdater(@NotNull final PLHidePro plugin,
                       @NotNull final DebugLogger debug,
                       @NotNull final ConfigManager config) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.debug = Objects.requireNonNull(debug, "debug");
        this.config = Objects.requireNonNull(config, "config");
        // Redirects are followed in any direction, so a download URL that forwards elsewhere still
        // yields the file.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .build();
    }

    /** Start the periodic update check if {@code auto-update.enabled} is true. */
    public void start() {
        if (!isAutoUpdateEnabled()) {
            debug.debug("Auto-update disabled by config");
            return;
        }
        // Initial delay of 60 seconds, then a period of 6 * 60 * 60 = 21600 seconds, run async
        // because the HTTP calls block.
        task = plugin.scheduler().scheduleAtFixedRateAsync(plugin, this::checkAndDownload,
                60L, 6 * 60 * 60L, TimeUnit.SECONDS);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Check for updates and download if available. Called periodically by the
     * scheduler.
     */
    public void checkAndDownload() {
        if (updateDownloaded.get()) {
            debug.debug("Update already downloaded; skipping check");
            return;
        }

        try {
            String latest = UpdateChecker.fetchLatestVersion(plugin);
            // fetchLatestVersion returns null for any network error, non-200 status or missing
            // tag, so all of those end here in a debug line.
            if (latest == null) {
                debug.debug("Auto-update: could not fetch latest version");
                return;
            }
            latestVersion.set(latest);

            // Compares only the first x.y.z found in each string: running 1.4.2 against tag v1.5.0
            // gives true, while equal or unparsable versions give false.
            if (!UpdateChecker.isNewer(plugin.getVersion(), latest)) {
                debug.debug("Auto-update: already up to date (" + plugin.getVersion() + ")");
                return;
            }

            plugin.getLogger().info("Auto-update: new version available (" + latest + "), current: " + plugin.getVersion());
            downloadUpdate(latest);

        } catch (Exception ex) {
            debug.warn("Auto-update check failed: " + ex.getMessage());
        }
    }

    /**
     * Download the update JAR from the configured URL into the server's update folder.
     */
    private void downloadUpdate(@NotNull final String version) {
        String url = config.main().getString("auto-update.download-url",
                "https://github.com/example-dev/pl-hide-pro/releases/latest/download/" + DOWNLOAD_FILENAME);

        try {
            plugin.getLogger().info("Auto-update: downloading from " + url + " ...");

            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("User-Agent", "PL-Hide-Pro/" + plugin.getVersion())
                    .timeout(Duration.ofSeconds(120))
                    .GET()
                    .build();

            HttpResponse<InputStream> response = http.send(req,
                    HttpResponse.BodyHandlers.ofInputStream());

            // A non-200 status leaves the flag unset, so the next scheduled run tries again.
            if (response.statusCode() != 200) {
                debug.warn("Auto-update: download returned HTTP " + response.statusCode());
                return;
            }

            Path updateDir = Bukkit.getUpdateFolderFile().toPath();
            Files.createDirectories(updateDir);
            // REPLACE_EXISTING below overwrites any earlier file of the same name.
            Path target = updateDir.resolve(DOWNLOAD_FILENAME);

            try (InputStream in = response.body()) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }

            updateDownloaded.set(true);
            plugin.getLogger().info("Auto-update: downloaded v" + version + " to " + target);
            plugin.getLogger().info("Auto-update: restart the server to apply the update.");

            if (config.main().getBoolean("auto-update.notify-admins", true)) {
                notifyAdmins(version);
            }

        } catch (IOException | InterruptedException ex) {
            debug.warn("Auto-update: download failed: " + ex.getMessage());
            // Restores the interrupt status that the catch cleared, so the scheduler thread can
            // still see it.
            if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
        }
    }

    private void notifyAdmins(@NotNull final String version) {
        // Player messages are moved from the async check thread onto the global scheduler.
        plugin.scheduler().executeGlobal(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Either the permission or operator status is enough.
                if (p.hasPermission("plhide.admin") || p.isOp()) {
                    p.sendMessage(AdventureUtil.parse(
                            "<green>[PL-Hide-Pro] Update v{1} downloaded. Restart to apply.", version));
                }
            }
        });
    }

    public boolean isAutoUpdateEnabled() {
        // Off unless the config sets it to true.
        return config.main().getBoolean("auto-update.enabled", false);
    }

    public String getLatestVersion() {
        return latestVersion.get();
    }

    public boolean isUpdatePending() {
        return updateDownloaded.get();
    }
}
