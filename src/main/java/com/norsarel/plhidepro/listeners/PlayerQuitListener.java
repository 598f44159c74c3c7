/*
 * Drops a leaving player's cache entries so their groups are resolved from scratch on the next
 * join.
 */
package com.norsarel.plhidepro.listeners;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.cache.CacheManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Drops cache entries when players leave.
 */
public final class PlayerQuitListener implements Listener {

    private final PLHidePro plugin;
    private final CacheManager cache;

    public PlayerQuitListener(@NotNull final PLHidePro plugin,
                              @NotNull final CacheManager cache) {
        this.plugin = plugin;
        this.cache = cache;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(@NotNull final PlayerQuitEvent event) {
        // MONITOR lets other quit listeners run first.
        cache.invalidate(event.getPlayer());
        plugin.debugLogger().debug(() -> "Player quit: " + event.getPlayer().getName());
    }
}
