/*
 * On join, sends the player the spoofed server brand through BrandPacketInjector, doing nothing
 * while BrandSpoofService reports it disabled.
 */
package com.norsarel.plhidepro.listeners;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.packets.BrandPacketInjector;
import com.norsarel.plhidepro.services.BrandSpoofService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Listens for {@link PlayerJoinEvent} to dispatch the spoofed brand via
 * {@link BrandPacketInjector}.
 */
public final class BrandListener implements Listener {

    private final PLHidePro plugin;
    private final BrandSpoofService brandService;
    private final BrandPacketInjector injector;

    public BrandListener(@NotNull final PLHidePro plugin,
                         @NotNull final BrandSpoofService brandService,
                         @NotNull final BrandPacketInjector injector) {
        this.plugin = plugin;
        this.brandService = brandService;
        this.injector = injector;
    }

    /**
     * MONITOR runs after the other join listeners, so the brand goes out once they have handled
     * the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(@NotNull final PlayerJoinEvent event) {
        if (!brandService.isEnabled()) {
            return;
        }
        injector.sendBrand(event.getPlayer());
    }
}
