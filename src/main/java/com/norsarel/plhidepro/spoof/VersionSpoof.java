package com.norsarel.plhidepro.spoof;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.config.ConfigManager;
import com.norsarel.plhidepro.util.AdventureUtil;
import com.norsarel.plhidepro.util.DebugLogger;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the spoofed server version message and brand string. The message
 * is a {@link Component} built from a template in the brand config.
 */
public final class VersionSpoof {

    private final PLHidePro plugin;
    private final DebugLogger debug;
    private final ConfigManager config;

    public VersionSpoof(@NotNull final PLHidePro plugin,
                        @NotNull final DebugLogger debug,
                        @NotNull final ConfigManager config) {
        this.plugin = plugin;
        this.debug = debug;
        this.config = config;
    }

    public void reload() {
        debug.debug("VersionSpoof reloaded");
    }

    /**
     * Build a {@link Component} describing the spoofed server version.
     * {@code player} is currently unused.
     */
    @NotNull
    public Component buildMessage(@Nullable final Player player) {
        final FileConfiguration brand = config.brand();
        final String template = brand.getString("version.template", "<yellow>This server is running {1} version {2} (MC: {3})");
        final String serverName = brand.getString("version.server-name", "Spigot");
        final String serverVersion = brand.getString("version.server-version", "1.21.8");
        final String mcVersion = brand.getString("version.minecraft-version", "1.21.8");
        return AdventureUtil.parse(template, serverName, serverVersion, mcVersion);
    }

    /**
     * Returns the spoofed brand string.
     */
    @NotNull
    public String brandString() {
        return config.brand().getString("brand.string", "vanilla");
    }
}
