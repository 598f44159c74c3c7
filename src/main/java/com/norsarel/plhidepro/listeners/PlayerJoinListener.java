/*
 * Clears a joining player's cached data and resolves their effective group at once, so the first
 * filter lookup finds it cached.
 */
package com.norsarel.plhidepro.listeners;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.cache.CacheManager;
import com.norsarel.plhidepro.permissions.PermissionResolver;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Resets the player's cache entries on join and resolves their effective
 * group up front.
 */
public final class PlayerJoinListener implements Listener {

    private final PLHidePro plugin;
    private final CacheManager cache;
    private final PermissionResolver permissionResolver;

    public PlayerJoinListener(@NotNull final PLHidePro plugin,
                              @NotNull final CacheManager cache,
                              @NotNull final PermissionResolver permissionResolver) {
        this.plugin = plugin;
        this.cache = cache;
        this.permissionResolver = permissionResolver;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(@NotNull final PlayerJoinEvent event) {
        cache.invalidate(event.getPlayer());
        // Resolve the group now so it is cached
        plugin.groupManager().resolveEffectiveGroup(event.getPlayer());
        plugin.debugLogger().debug(() -> "Player joined: " + event.getPlayer().getName());
    }
}
