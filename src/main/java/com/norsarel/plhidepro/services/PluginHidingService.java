/*
 * Works out which plugin names each player should not see. reload builds an immutable global set
 * from this plugin's own name plus the non-blank hide-always entries. On each query, the player's
 * effective group adds its hidden plugins and then removes its shown ones. All names are
 * lower-cased with the root locale, so lookups ignore case.
 */
package com.norsarel.plhidepro.services;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.config.ConfigManager;
import com.norsarel.plhidepro.filters.FilterEngine;
import com.norsarel.plhidepro.groups.Group;
import com.norsarel.plhidepro.util.DebugLogger;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Tracks which plugins are hidden, globally and per player group.
 * Names are compared in lower case.
 */
public final class PluginHidingService {

    private final PLHidePro plugin;
    private final DebugLogger debug;
    private final ConfigManager config;
    private final FilterEngine filterEngine;

    private volatile Set<String> hiddenGlobally;

    public PluginHidingService(@NotNull final PLHidePro plugin,
                                @NotNull final DebugLogger debug,
                                @NotNull final ConfigManager config,
                                @NotNull final FilterEngine filterEngine) {
        this.plugin = plugin;
        this.debug = debug;
        this.config = config;
        this.filterEngine = filterEngine;
        // The set starts empty, so queries made before initialize see no global hiding rather than
        // a null set.
        this.hiddenGlobally = Set.of();
    }

    public void initialize() {
        reload();
    }

    public void reload() {
        final Set<String> set = new HashSet<>();
        // The plugin's own name is always added, so the global set is never empty after a reload.
        set.add(plugin.getName().toLowerCase(Locale.ROOT));
        for (final String s : config.plugins().getStringList("hide-always")) {
            if (s != null && !s.isBlank()) {
                set.add(s.toLowerCase(Locale.ROOT));
            }
        }
        this.hiddenGlobally = Set.copyOf(set);
        debug.info("PluginHidingService: " + set.size() + " plugins hidden globally");
    }

    @NotNull
    public Set<String> hiddenPluginNames(@NotNull final Player player) {
        // A fresh copy is made on each call, so group changes never reach the shared global set.
        // Shown entries are removed after hidden ones are added, so they can also unhide globally
        // hidden names: global {a, b}, hidden {C} and shown {B} give {a, c}.
        final Set<String> out = new HashSet<>(hiddenGlobally);
        final Group effective = plugin.groupManager().resolveEffectiveGroup(player);
        if (effective != null) {
            for (final String s : effective.hiddenPlugins()) {
                out.add(s.toLowerCase(Locale.ROOT));
            }
            // shown overrides hidden
            for (final String s : effective.shownPlugins()) {
                out.remove(s.toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    @NotNull
    public Set<String> globallyHidden() {
        return hiddenGlobally;
    }

    public boolean isHidden(@NotNull final Player player, @NotNull final String pluginName) {
        // The whole set, group lookup included, is built again on every call.
        final Set<String> hidden = hiddenPluginNames(player);
        return hidden.contains(pluginName.toLowerCase(Locale.ROOT));
    }
}
