package com.norsarel.plhidepro.metrics;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.platform.Platform;
import com.norsarel.plhidepro.shaded.bstats.bukkit.Metrics;
import com.norsarel.plhidepro.shaded.bstats.charts.SimplePie;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Manages bStats metrics for the plugin.
 *
 * <p>When metrics are enabled in the configuration the manager constructs the
 * {@link Metrics} instance with the plugin's bStats ID. If metrics are
 * disabled a debug message is emitted and no metrics are collected.
 */
public final class MetricsManager {
    /**
     * Passed unchanged to bStats as the plugin's service ID; it also appears in the startup log
     * line.
     */
    private static final int BSTATS_ID = 0;
    private final PLHidePro plugin;
    private volatile Metrics metrics;

    /**
     * Constructs a metrics manager for the given plugin.
     *
     * @param plugin the plugin instance
     */
    public MetricsManager(@NotNull final PLHidePro plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Attempts to start bStats metric collection if enabled in the
     * configuration.
     */
    public void start() {
        // When metrics are disabled no Metrics object is created, so the field stays null.
        if (!plugin.configManager().metricsEnabled()) {
            plugin.debugLogger().debug("Metrics disabled by config");
            return;
        }
        try {
            // Any failure here, including linkage errors, is caught below so that metrics can
            // never stop plugin startup.
            metrics = new Metrics(plugin, BSTATS_ID);
            metrics.addCustomChart(new SimplePie(
                    "platform",
                    () -> Platform.isFolia() ? "Folia" : "Paper"));
            plugin.debugLogger().info("Metrics started (id=" + BSTATS_ID + ")");
        } catch (Throwable t) {
            plugin.debugLogger().warn("Failed to start metrics: " + t.getMessage());
        }
    }

    /**
     * Clears the metrics reference during shutdown.
     */
    public void shutdown() {
        // Only the reference is dropped; nothing here stops bStats itself.
        metrics = null;
    }
}
