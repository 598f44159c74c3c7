/*
 * Trims the command names Bukkit offers a player, keeping only those BrigadierTreeFilter allows,
 * unless the player holds the bypass.
 */
package com.norsarel.plhidepro.listeners;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.brigadier.BrigadierTreeFilter;
import com.norsarel.plhidepro.permissions.PermissionResolver;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Filters the command list Bukkit sends to the player via
 * {@link PlayerCommandSendEvent}.
 */
public final class CommandSendListener implements Listener {

    private final PLHidePro plugin;
    private final BrigadierTreeFilter treeFilter;
    private final PermissionResolver permissionResolver;

    public CommandSendListener(@NotNull final PLHidePro plugin,
                               @NotNull final BrigadierTreeFilter treeFilter,
                               @NotNull final PermissionResolver permissionResolver) {
        this.plugin = plugin;
        this.treeFilter = treeFilter;
        this.permissionResolver = permissionResolver;
    }

    /**
     * ignoreCancelled skips events another listener already cancelled.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onCommandSend(@NotNull final PlayerCommandSendEvent event) {
        // Bypass holders keep the full list.
        if (permissionResolver.hasBypass(event.getPlayer())) {
            return;
        }

        // Remove hidden commands from the visible command list
        event.getCommands().removeIf(name ->
                !treeFilter.isAllowed(event.getPlayer(), name));

        // Logged after the removal, so the size shown is what the player will receive.
        plugin.debugLogger().debug(() -> "Filtered command-send for "
                + event.getPlayer().getName() + ": " + event.getCommands().size()
                + " commands remaining");
    }
}
