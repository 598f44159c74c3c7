/*
 * Finds the newest release tag from the releases API in two ways: on a repeating async schedule
 * through checkOnce, first after 30 seconds and then every six hours, or on demand through the
 * static fetchLatestVersion that AutoUpdater calls. Both read the endpoint from
 * update-checker.api-url and pull tag_name out of the JSON body with a regex rather than a parser.
 * checkOnce stores the tag for latestKnown and logs to the console when isNewer says it beats the
 * running version. The static path simply returns the tag to its caller.
 */
package com.norsarel.plhidepro.util;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.config.ConfigManager;
import com.norsarel.plhidepro.platform.SchedulerAdapter;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Periodic update checker. Hits the GitHub Releases API once every six hours
 * and notifies the console when a newer version than the running build is
 * available.
 */
public final class UpdateChecker {

    private static final String LATEST_API = "https://api.github.com/repos/example-dev/pl-hide-pro/releases/latest";
    /**
     * Captures the quoted value after the first "tag_name" key, allowing whitespace around the
     * colon; "tag_name": "v2.1.0" yields v2.1.0.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("\"tag_name\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * Matches the first run of three dot-joined digit groups anywhere in the string, so prefixes
     * like v and suffixes like -beta are ignored.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    private final PLHidePro plugin;
    private final DebugLogger debug;
    private final ConfigManager config;
    /**
     * Only checkOnce writes this; the static fetch leaves it unchanged.
     */
    private final AtomicReference<String> latestKnown = new AtomicReference<>();
    private final HttpClient http;
    private SchedulerAdapter.ScheduledTask task;

    public UpdateChecker(@NotNull final PLHidePro plugin,
                         @NotNull final DebugLogger debug,
                         @NotNull final ConfigManager config) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.debug = Objects.requireNonNull(debug, "debug");
        this.config = Objects.requireNonNull(config, "config");
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    /** Schedule the recurring task. */
    public void start() {
        if (!config.updateCheckerEnabled()) {
            debug.debug("Update checker disabled by config");
            return;
        }
        // A 30-second start delay, then a run every 21600 seconds, keeping the blocking HTTP call
        // off the main thread.
        task = plugin.scheduler().scheduleAtFixedRateAsync(plugin, this::checkOnce, 30L,
                6 * 60 * 60L, TimeUnit.SECONDS);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** The releases API URL: update-checker.api-url in config.yml, by default GitHub's. */
    @NotNull
    private static String apiUrl(@NotNull final PLHidePro plugin) {
        // Reads through the plugin's config manager instead of the config field, because the
        // static fetch has no instance to use.
        return plugin.configManager().main().getString("update-checker.api-url", LATEST_API);
    }

    /** Perform one synchronous update check. */
    public void checkOnce() {
        try {
            final HttpRequest req = HttpRequest.newBuilder(URI.create(apiUrl(plugin)))
                    .header("User-Agent", "PL-Hide-Pro/" + plugin.getVersion())
                    .header("Accept", "application/vnd.github+json")
                    .timeout(Duration.ofSeconds(15))
                    .GET()
                    .build();
            final HttpResponse<String> response = http.send(req,
                    HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 is logged at debug level only and leaves latestKnown
            // unchanged.
            if (response.statusCode() != 200) {
                debug.debug("Update check returned HTTP " + response.statusCode());
                return;
            }
            final Matcher m = TAG_PATTERN.matcher(response.body());
            if (!m.find()) {
                debug.debug("Update check: tag_name not found in response");
                return;
            }
            final String tag = m.group(1);
            // Stored before the comparison, so it holds the latest tag even when that tag is not
            // newer.
            latestKnown.set(tag);
            if (isNewer(plugin.getVersion(), tag)) {
                plugin.getLogger().info("A new PL-Hide-Pro version is available: "
                        + tag + " (current: " + plugin.getVersion() + ")");
                plugin.getLogger().info("Download: https://github.com/example-dev/pl-hide-pro/releases/tag/" + tag);
            } else {
                debug.debug("Update check: latest=" + tag + ", running=" + plugin.getVersion());
            }
        } catch (final IOException | InterruptedException ex) {
            debug.debug("Update check failed: " + ex.getMessage());
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        } catch (final RuntimeException ex) {
            // Runtime errors, such as a malformed api-url rejected by URI.create, are logged as
            // warnings rather than hidden at debug level.
            debug.warn("Update check error: " + ex.getMessage());
        }
    }

    public String latestKnown() {
        return latestKnown.get();
    }

    /**
     * Compare two semantic versions. Returns {@code true} if {@code remote} is
     * newer than {@code current}, {@code false} otherwise or if either cannot
     * be parsed.
     */
    public static boolean isNewer(@NotNull final String current, @NotNull final String remote) {
        final int[] a = parseVersion(current);
        final int[] b = parseVersion(remote);
        if (a == null || b == null) {
            return false;
        }
        // Major, then minor, then patch: the first part that differs decides. For 1.9.9 against
        // 1.10.0 the minor part decides, and 10 > 9, so the result is true.
        for (int i = 0; i < 3; i++) {
            if (b[i] != a[i]) {
                return b[i] > a[i];
            }
        }
        // All three parts are equal, so the remote version is not newer.
        return false;
    }

    /**
     * Fetch the latest release version tag from GitHub. Returns {@code null}
     * on failure.
     *
     * @param plugin the plugin instance (used for the User-Agent header)
     * @return the tag name or null
     */
    @Nullable
    public static String fetchLatestVersion(@NotNull final PLHidePro plugin) {
        try {
            final HttpRequest req = HttpRequest.newBuilder(
                    URI.create(apiUrl(plugin)))
                    .header("User-Agent", "PL-Hide-Pro/" + plugin.getVersion())
                    .header("Accept", "application/vnd.github+json")
                    .timeout(Duration.ofSeconds(15))
                    .GET()
                    .build();
            // Builds a new client on each call, because a static method cannot reach the instance
            // client.
            final HttpResponse<String> response =
                    HttpClient.newBuilder()
                            .connectTimeout(Duration.ofSeconds(10))
                            .build()
                            .send(req, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                return null;
            }
            final Matcher m = TAG_PATTERN.matcher(response.body());
            return m.find() ? m.group(1) : null;
        } catch (final Exception ex) {
            return null;
        }
    }

    @Nullable
    private static int[] parseVersion(@NotNull final String v) {
        final Matcher m = VERSION_PATTERN.matcher(v);
        // A string with no x.y.z, such as "latest" or "2.1", gives null, which isNewer treats as
        // not newer.
        if (!m.find()) {
            return null;
        }
        return new int[]{
                Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3))
        };
    }
}
