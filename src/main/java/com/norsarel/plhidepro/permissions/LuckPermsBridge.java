/*
 * Links LuckPerms permission recalculations to the plugin's cache so that stale permission answers
 * are dropped. hookIfPresent reaches the LuckPerms API only through reflection, so the class loads
 * and runs without that API on the classpath. It then subscribes a handler to user data
 * recalculation events. Each event's user UUID goes to onPermissionChange, which clears one online
 * player's cached entries or, given null, the whole cache. The hooked flag is set only after the
 * subscription succeeds.
 */
package com.norsarel.plhidepro.permissions;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.util.DebugLogger;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LuckPermsBridge {

    private final PLHidePro plugin;
    private final DebugLogger debug;

    private volatile boolean hooked;
    @Nullable private Object subscription;

    public LuckPermsBridge(@NotNull final PLHidePro plugin, @NotNull final DebugLogger debug) {
        this.plugin = plugin;
        this.debug = debug;
    }

    public void hookIfPresent() {
        // Returning early here leaves hooked false, so isHooked reports the bridge as inactive.
        if (!Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            debug.debug("LuckPerms not detected; bridge disabled");
            return;
        }
        try {
            Class<?> luckPermsClass = Class.forName("net.luckperms.api.LuckPerms");
            Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            Method get = providerClass.getMethod("get");
            // get is static, hence the null receiver. An exception thrown inside get is wrapped in
            // InvocationTargetException and ends in the warning branch below.
            Object luckPerms = get.invoke(null);
            // Drops a player's cached results whenever LuckPerms recalculates their data.
            Object eventBus = luckPermsClass.getMethod("getEventBus").invoke(luckPerms);
            Class<?> eventClass = Class.forName("net.luckperms.api.event.user.UserDataRecalculateEvent");
            Method getUser = eventClass.getMethod("getUser");
            Method getUniqueId = Class.forName("net.luckperms.api.model.user.User").getMethod("getUniqueId");
            Consumer<Object> handler = event -> {
                try {
                    // Only reflective failures are caught here; anything else thrown by the lookup
                    // or the cast leaves the handler.
                    onPermissionChange((UUID) getUniqueId.invoke(getUser.invoke(event)));
                } catch (final ReflectiveOperationException ex) {
                    debug.warn("LuckPerms event not understood: " + ex.getMessage());
                }
            };
            subscription = Class.forName("net.luckperms.api.event.EventBus")
                    .getMethod("subscribe", Class.class, Consumer.class)
                    .invoke(eventBus, eventClass, handler);
            debug.info("LuckPerms bridge hooked: " + luckPerms.getClass().getName());
            hooked = true;
        } catch (final ClassNotFoundException ex) {
            debug.debug("LuckPerms API classes not found; bridge disabled");
        } catch (final ReflectiveOperationException ex) {
            debug.warn("Failed to hook LuckPerms: " + ex.getMessage());
        }
    }

    public void onPermissionChange(@Nullable final UUID uuid) {
        if (uuid == null) {
            plugin.cacheManager().invalidateAll();
        } else {
            // Players who are offline are skipped, since Bukkit.getPlayer returns null for them.
            final Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                plugin.cacheManager().invalidate(player);
            }
        }
    }

    public boolean isHooked() {
        return hooked;
    }
}
