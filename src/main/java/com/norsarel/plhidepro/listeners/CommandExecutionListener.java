/*
 * Routes every player command message to CommandHidingService, which decides whether the command
 * is hidden and is handed the event itself. Console commands reach a handler that does nothing.
 */
package com.norsarel.plhidepro.listeners;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.filters.FilterEngine;
import com.norsarel.plhidepro.permissions.PermissionResolver;
import com.norsarel.plhidepro.services.CommandHidingService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Lets {@link CommandHidingService} block execution of hidden commands
 * typed by players.
 */
public final class CommandExecutionListener implements Listener {

    private final PLHidePro plugin;
    private final FilterEngine filterEngine;
    private final PermissionResolver permissionResolver;

    public CommandExecutionListener(@NotNull final PLHidePro plugin,
                               @NotNull final FilterEngine filterEngine,
                               @NotNull final PermissionResolver permissionResolver) {
        this.plugin = plugin;
        this.filterEngine = filterEngine;
        this.permissionResolver = permissionResolver;
    }

    /**
     * LOWEST runs this handler before other listeners of the event, and ignoreCancelled skips
     * messages already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommandPreprocess(@NotNull final PlayerCommandPreprocessEvent event) {
        // The service is fetched from the plugin on each event rather than held in a field.
        CommandHidingService service = plugin.commandHidingService();
        // The raw message is passed, leading slash and arguments included.
        service.blockIfHidden(event.getPlayer(), event.getMessage(), event);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerCommand(@NotNull final ServerCommandEvent event) {
        // Console commands are not filtered
    }
}
