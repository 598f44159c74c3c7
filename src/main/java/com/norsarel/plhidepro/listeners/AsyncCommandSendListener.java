/*
 * Prunes the top-level command nodes Paper sends to a player, asking BrigadierTreeFilter about
 * each child of the root. Players with bypass are left untouched. Only direct children of the root
 * are checked, so arguments and subcommands under a kept node are sent unchanged.
 */
package com.norsarel.plhidepro.listeners;

import com.destroystokyo.paper.event.brigadier.AsyncPlayerSendCommandsEvent;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.brigadier.BrigadierTreeFilter;
import com.norsarel.plhidepro.permissions.PermissionResolver;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.NotNull;

/**
 * Paper-only: handles {@link AsyncPlayerSendCommandsEvent} and removes
 * hidden commands from the root node of the command tree sent to the player.
 */
public final class AsyncCommandSendListener implements Listener {

    private final PLHidePro plugin;
    private final BrigadierTreeFilter treeFilter;
    private final PermissionResolver permissionResolver;

    public AsyncCommandSendListener(@NotNull final PLHidePro plugin,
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
    public void onSendCommands(@NotNull final AsyncPlayerSendCommandsEvent<?> event) {
        if (permissionResolver.hasBypass(event.getPlayer())) {
            return;
        }

        RootCommandNode<?> root = event.getRootNode();
        // Names are collected first and removed afterwards so the children collection is not
        // changed while it is being iterated.
        List<String> toRemove = new ArrayList<>();
        for (CommandNode<?> child : root.getChildren()) {
            if (!treeFilter.isAllowed(event.getPlayer(), child.getName())) {
                toRemove.add(child.getName());
            }
        }

        if (toRemove.isEmpty()) {
            return;
        }

        // Stop at the first removal that fails
        for (String name : toRemove) {
            // Removals made before a failure stay in effect, and the commands after it remain in
            // the tree.
            try {
                root.removeCommand(name);
            } catch (final Throwable t) {
                plugin.debugLogger().warn("Could not remove command '" + name
                        + "' from tree: " + t.getMessage());
                return;
            }
        }

        // Reached only when every removal succeeded, so the count equals the number removed.
        plugin.debugLogger().debug(() -> "Filtered async command tree for "
                + event.getPlayer().getName() + ": removed " + toRemove.size() + " commands");
    }
}
