/*
 * Answers the plugin-list and version commands with generated text: the typed command is cancelled
 * and a message from PluginListSpoof or the plugin's versionSpoof is sent instead. Nothing happens
 * unless plugin-list filtering is enabled in the configuration. Holders of bukkit.command.plugins
 * get the real command unless filters.spoof-admins is true.
 */
package com.norsarel.plhidepro.listeners;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.spoof.PluginListSpoof;

import java.util.Locale;
import java.util.Set;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Intercepts {@code /plugins}, {@code /pl}, {@code /version},
 * {@code /ver}, {@code /about} and serves a spoofed response.
 *
 * <p>The original command is cancelled and a synthetic response is sent,
 * unless the player has {@code bukkit.command.plugins} and admin spoofing
 * is disabled.
 */
public final class PluginListListener implements Listener {

    /**
     * Labels are compared after lowercasing, so /PL and /Plugins are caught too.
     */
    private static final Set<String> INTERCEPTED = Set.of(
            "plugins", "pl",
            "version", "ver", "about");

    private final PLHidePro plugin;
    private final PluginListSpoof spoof;

    public PluginListListener(@NotNull final PLHidePro plugin,
                              @NotNull final PluginListSpoof spoof) {
        this.plugin = plugin;
        this.spoof = spoof;
    }

    /**
     * LOWEST cancels the command before other listeners of the event see it.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommandPreprocess(@NotNull final PlayerCommandPreprocessEvent event) {
        if (!plugin.configManager().filterPluginList()) {
            return;
        }

        String message = event.getMessage();
        String label = extractLabel(message);
        if (label == null || !INTERCEPTED.contains(label.toLowerCase(Locale.ROOT))) {
            return;
        }

        // Admins with bukkit.command.plugins bypass spoofing
        if (event.getPlayer().hasPermission("bukkit.command.plugins")
                && !plugin.configManager().main().getBoolean("filters.spoof-admins", false)) {
            return;
        }

        // Cancelling stops the server from running the real command.
        event.setCancelled(true);

        switch (label.toLowerCase(Locale.ROOT)) {
            case "plugins":
            case "pl":
                event.getPlayer().sendMessage(spoof.buildMessage(event.getPlayer()));
                break;
            case "version":
            case "ver":
            case "about":
                event.getPlayer().sendMessage(plugin.versionSpoof().buildMessage(event.getPlayer()));
                break;
            // Not reached, since only labels in INTERCEPTED get this far.
            default:
                break;
        }

        plugin.debugLogger().debug(() -> "Spoofed /" + label + " for "
                + event.getPlayer().getName());
    }

    @Nullable
    private static String extractLabel(@NotNull final String message) {
        // Returns the text between the slash and the first space, so /ver extra gives ver and /pl
        // gives pl. A message with a space right after the slash has its space at index 0, so the
        // whole remainder is returned and matches no intercepted label.
        if (message.isEmpty() || message.charAt(0) != '/') {
            return null;
        }
        String stripped = message.substring(1);
        int space = stripped.indexOf(' ');
        return space > 0 ? stripped.substring(0, space) : stripped;
    }
}
