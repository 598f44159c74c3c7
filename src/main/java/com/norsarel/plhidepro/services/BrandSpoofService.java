/*
 * Holds the server-brand settings read from the brand config: whether the feature is on, the brand
 * lines, and an update period in milliseconds. initialize simply performs the first reload, and
 * brandLines is null until that runs.
 */
package com.norsarel.plhidepro.services;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.config.ConfigManager;
import com.norsarel.plhidepro.util.DebugLogger;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class BrandSpoofService {

    private final PLHidePro plugin;
    private final DebugLogger debug;
    private final ConfigManager config;

    private volatile boolean enabled;
    private volatile List<String> brandLines;
    private volatile long updatePeriodMs;

    public BrandSpoofService(@NotNull final PLHidePro plugin,
                              @NotNull final DebugLogger debug,
                              @NotNull final ConfigManager config) {
        this.plugin = plugin;
        this.debug = debug;
        this.config = config;
    }

    public void initialize() {
        reload();
    }

    public void reload() {
        this.enabled = config.brand().getBoolean("brand.enabled", true);
        // Support both multi-line and single-line configs.
        List<String> lines = new ArrayList<>();
        // A non-empty brand.lines list takes precedence over brand.string, and more than one line
        // is logged as animated.
        List<String> fromList = config.brand().getStringList("brand.lines");
        if (!fromList.isEmpty()) {
            lines.addAll(fromList);
        } else {
            // Fall back to single-line "brand.string"
            String single = config.brand().getString("brand.string", "Silent");
            // An explicitly empty brand.string adds nothing, so brandLines can end up as an empty
            // list.
            if (!single.isEmpty()) {
                lines.add(single);
            }
        }
        // Each field is replaced with a new value rather than changed in place, and brandLines()
        // returns this list itself.
        this.brandLines = lines;
        // Defaults to 100 ms when brand.update-period-ms is absent.
        this.updatePeriodMs = config.brand().getLong("brand.update-period-ms", 100L);
        debug.info("BrandSpoofService: enabled=" + enabled + ", lines=" + lines.size() + ", period=" + updatePeriodMs + "ms" + (lines.size() > 1 ? " (ANIMATED)" : ""));
    }

    public boolean isEnabled() {
        return enabled;
    }

    @NotNull
    public List<String> brandLines() {
        return brandLines;
    }

    public long updatePeriodMs() {
        return updatePeriodMs;
    }
}
