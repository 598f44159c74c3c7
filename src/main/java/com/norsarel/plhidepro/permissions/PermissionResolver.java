/*
 * Answers permission checks for the hiding features, sending each one through the cache manager
 * and adding an operator shortcut for the bypass check. Constructing it also creates the LuckPerms
 * bridge and hooks it at once, so invalidation on permission changes is in place before the first
 * query.
 */
package com.norsarel.plhidepro.permissions;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.cache.CacheManager;
import com.norsarel.plhidepro.util.DebugLogger;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class PermissionResolver {

    public static final String BYPASS_PERMISSION = "plhide.bypass";
    private static final String BYPASS_CACHE_KEY = "__bypass__";

    private final PLHidePro plugin;
    private final DebugLogger debug;
    private final CacheManager cache;
    private final LuckPermsBridge luckPermsBridge;

    /**
     * Defaults to true, so operators bypass hiding until setOpBypassEnabled(false) is called.
     */
    private volatile boolean opBypassEnabled = true;

    public PermissionResolver(@NotNull final PLHidePro plugin,
                               @NotNull final DebugLogger debug,
                               @NotNull final CacheManager cache) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.debug = Objects.requireNonNull(debug, "debug");
        this.cache = Objects.requireNonNull(cache, "cache");
        this.luckPermsBridge = new LuckPermsBridge(plugin, debug);
        this.luckPermsBridge.hookIfPresent();
    }

    public void setOpBypassEnabled(final boolean enabled) {
        this.opBypassEnabled = enabled;
    }

    public boolean isOpBypassEnabled() {
        return opBypassEnabled;
    }

    public boolean has(@NotNull final Player player, @NotNull final String permission) {
        // Player.hasPermission is handed to the cache as the lookup for this player and permission
        // pair; when that lookup runs is up to the cache manager.
        return cache.permission(player, permission, p -> p.hasPermission(permission));
    }

    public boolean hasBypass(@NotNull final Player player) {
        // The operator shortcut runs ahead of the cache and apart from it, so toggling
        // opBypassEnabled takes effect on the next call without any invalidation.
        if (opBypassEnabled && player.isOp()) {
            return true;
        }
        return has(player, BYPASS_PERMISSION);
    }

    public void invalidate(@NotNull final Player player) {
        cache.invalidate(player);
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }

    @NotNull
    public LuckPermsBridge luckPermsBridge() {
        return luckPermsBridge;
    }
}
