package com.norsarel.plhidepro.spoof;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.config.ConfigManager;
import com.norsarel.plhidepro.services.PluginHidingService;
import com.norsarel.plhidepro.util.AdventureUtil;
import com.norsarel.plhidepro.util.DebugLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Builds the spoofed plugin list message. Supports three modes from
 * {@code spoof.mode} in the plugins config:
 * <ul>
 *   <li>{@code VANILLA}: replicates the vanilla Bukkit output format.</li>
 *   <li>{@code CUSTOM}: applies the configured {@code template} with
 *       hidden plugins stripped from the list.</li>
 *   <li>{@code DISABLED}: returns the vanilla format with hidden plugins
 *       stripped (still default to vanilla when this mode is set).</li>
 * </ul>
 */
public final class PluginListSpoof {

    private final PLHidePro plugin;
    private final DebugLogger debug;
    private final ConfigManager config;
    private final PluginHidingService hidingService;

    public PluginListSpoof(@NotNull final PLHidePro plugin,
                           @NotNull final DebugLogger debug,
                           @NotNull final ConfigManager config,
                           @NotNull final PluginHidingService hidingService) {
        this.plugin = plugin;
        this.debug = debug;
        this.config = config;
        this.hidingService = hidingService;
    }

    public void reload() {
        debug.debug("PluginListSpoof reloaded");
    }

    @NotNull
    public Component buildMessage(@NotNull final Player player) {
        final FileConfiguration plugins = config.plugins();
        final String mode = plugins.getString("spoof.mode", "VANILLA").toUpperCase(Locale.ROOT);
        final Set<String> hidden = hidingService.hiddenPluginNames(player);
        final List<String> visible = new ArrayList<>();
        for (final Plugin p : Bukkit.getPluginManager().getPlugins()) {
            if (!hidden.contains(p.getName().toLowerCase(Locale.ROOT))) {
                visible.add(p.getName());
            }
        }
        return switch (mode) {
            case "CUSTOM" -> {
                String template = plugins.getString("spoof.template", "<green>Plugins ({1}): <white>{2}");
                yield AdventureUtil.parse(template, String.valueOf(visible.size()), String.join(", ", visible));
            }
            case "DISABLED" -> buildVanilla(visible);
            default -> buildVanilla(visible);
        };
    }

    @NotNull
    private Component buildVanilla(@NotNull final List<String> visible) {
        // Mirror Bukkit's vanilla /plugins output.
        String text = "Plugins (" + visible.size() + "): " + (visible.isEmpty() ? "<gray><none>" : String.join(", ", visible));
        return AdventureUtil.parse(text);
    }
}
