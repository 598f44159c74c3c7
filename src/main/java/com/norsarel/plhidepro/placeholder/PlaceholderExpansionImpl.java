/*
 * Serves %plhide_*% PlaceholderAPI values for online players: the version, the player's effective
 * group id and priority, and a count of commands hidden from them. A null or offline player, or an
 * unknown parameter, gets an empty string.
 */
package com.norsarel.plhidepro.placeholder;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.groups.Group;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code %plhide_*%} placeholders for use with PlaceholderAPI.
 */
public final class PlaceholderExpansionImpl extends PlaceholderExpansion {

    private final PLHidePro plugin;

    public PlaceholderExpansionImpl(@NotNull final PLHidePro plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "plhide";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps PlaceholderAPI from unregistering this expansion when
        // PlaceholderAPI itself reloads.
        return true;
    }

    @Override
    public @Nullable String onRequest(final @Nullable OfflinePlayer offline, final @NotNull String params) {
        if (offline == null || !offline.isOnline()) {
            return "";
        }
        final Player player = offline.getPlayer();
        if (player == null) {
            return "";
        }

        // Lower-casing makes the keys case-insensitive, so "Hidden_Count" matches "hidden_count".
        return switch (params.toLowerCase()) {
            case "version" -> plugin.getVersion();
            case "group" -> {
                final Group g = plugin.groupManager().resolveEffectiveGroup(player);
                yield g != null ? g.id() : "";
            }
            case "group_priority" -> {
                final Group g = plugin.groupManager().resolveEffectiveGroup(player);
                // With no effective group the priority reads as "0" rather than as an empty
                // string.
                yield g != null ? String.valueOf(g.priority()) : "0";
            }
            case "hidden_count" -> {
                // Every key in the known-commands map is counted, aliases and namespaced forms
                // included; visible then counts the keys the tree filter allows.
                int total = plugin.getServer().getCommandMap().getKnownCommands().size();
                int visible = 0;
                for (final String name : plugin.getServer().getCommandMap().getKnownCommands().keySet()) {
                    if (plugin.brigadierTreeFilter().isAllowed(player, name)) {
                        visible++;
                    }
                }
                // For example, 120 known keys with 100 allowed yields "20"; the max keeps the
                // result from going below zero.
                yield String.valueOf(Math.max(0, total - visible));
            }
            default -> "";
        };
    }
}
