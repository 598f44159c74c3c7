package com.norsarel.plhidepro.packets;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.brigadier.BrigadierTreeFilter;
import com.norsarel.plhidepro.util.DebugLogger;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bridges to the PacketEvents command-tree listener.
 *
 * <p>When PacketEvents is enabled the listener that filters outgoing
 * {@code DeclareCommands} packets is registered; otherwise the
 * Paper-only command-send path is used.
 */
public final class PacketEventsBridge {
    private final PLHidePro plugin;
    private final DebugLogger debug;
    private final BrigadierTreeFilter treeFilter;
    private volatile boolean active;
    @Nullable
    private AutoCloseable listenerHandle;

    /**
     * @param plugin     plugin instance
     * @param debug      debug logger
     * @param treeFilter filter used to evaluate permission strings
     */
    public PacketEventsBridge(@NotNull final PLHidePro plugin,
                              @NotNull final DebugLogger debug,
                              @NotNull final BrigadierTreeFilter treeFilter) {
        this.plugin = plugin;
        this.debug = debug;
        this.treeFilter = treeFilter;
    }

    /**
     * Returns {@code true} if the PacketEvents integration is active.
     *
     * @return {@code true} if outgoing tree rewriting is active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Attempts to install the PacketEvents listener.
     *
     * <p>Uses lazy class loading so that a missing PacketEvents jar does
     * not cause a {@link NoClassDefFoundError} - all PacketEvents
     * references live in {@link PacketEventsListenerHolder}, which is only
     * touched once {@link Bukkit#getPluginManager()} confirms the plugin
     * is enabled.
     */
    public void initialize() {
        // This check must come before any reference to PacketEvents types.
        if (!Bukkit.getPluginManager().isPluginEnabled("PacketEvents")) {
            debug.debug("PacketEvents not detected; using Paper-only command-send path");
            return;
        }
        try {
            // The holder is loaded by name, so this class never links against PacketEvents
            // directly.
            final Class<?> holderClass = Class.forName(
                    "com.norsarel.plhidepro.packets.PacketEventsListenerHolder");
            final Method register = holderClass.getMethod(
                    "register",
                    PLHidePro.class,
                    BrigadierTreeFilter.class,
                    DebugLogger.class);
            // Static method, so the target is null. The returned handle is the unregister closure.
            this.listenerHandle = (AutoCloseable) register.invoke(null, plugin, treeFilter, debug);
            // Set only after registration succeeds. On any failure this stays false and the
            // Paper-only path remains in use.
            this.active = true;
            debug.info("PacketEvents bridge active: outgoing command trees will be rewritten");
        } catch (final Throwable t) {
            debug.warn("Failed to initialise PacketEvents bridge: " + t.getMessage());
        }
    }

    /**
     * Called during plugin disable. Unregisters the PacketEvents listener
     * if it was installed.
     */
    public void shutdown() {
        // Covers both "never initialised" and "already shut down", so repeated calls do nothing.
        if (!active || listenerHandle == null) {
            return;
        }
        try {
            listenerHandle.close();
        } catch (final Throwable t) {
            debug.warn("Failed to unregister PacketEvents listener: " + t.getMessage());
        } finally {
            active = false;
            listenerHandle = null;
        }
    }
}
