package com.norsarel.plhidepro.packets;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDeclareCommands;
import com.mojang.brigadier.tree.CommandNode;
import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.brigadier.BrigadierTreeFilter;
import com.norsarel.plhidepro.util.DebugLogger;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Isolate PacketEvents references in a class that is only loaded when
 * PacketEvents is actually present.
 *
 * <p>The parent bridge uses reflection to call {@link #register} so that a
 * missing PacketEvents jar does not blow up with
 * {@link NoClassDefFoundError} at plugin-enable time.
 */
public final class PacketEventsListenerHolder {
    /**
     * Throwing also blocks reflective instantiation.
     */
    private PacketEventsListenerHolder() {
        throw new AssertionError("Utility class - do not instantiate");
    }

    /**
     * Registers a {@link PacketListenerAbstract} with PacketEvents and
     * returns an {@link AutoCloseable} that unregisters it.
     *
     * @param plugin     plugin instance
     * @param treeFilter shared filter
     * @param debug      debug logger
     * @return handle used to unregister the listener
     */
    public static AutoCloseable register(
            @NotNull final PLHidePro plugin,
            @NotNull final BrigadierTreeFilter treeFilter,
            @NotNull final DebugLogger debug) {
        // This exact instance is captured by the returned closure, because unregistering needs the
        // same instance that was registered.
        final CommandPacketListener listener = new CommandPacketListener(plugin, treeFilter, debug);
        PacketEvents.getAPI().getEventManager().registerListener(listener);
        debug.info("PacketEvents listener registered for command-tree filtering");
        return () -> {
            try {
                // Errors are logged here and not rethrown, so the bridge's own catch around
                // close() normally sees nothing.
                PacketEvents.getAPI().getEventManager().unregisterListener(listener);
            } catch (final Throwable t) {
                debug.warn("Error unregistering PacketEvents listener: " + t.getMessage());
            }
        };
    }

    /** Rewrites the outgoing {@code DeclareCommands} packet per player. */
    private static final class CommandPacketListener extends PacketListenerAbstract {
        private final PLHidePro plugin;
        private final BrigadierTreeFilter treeFilter;
        private final DebugLogger debug;

        CommandPacketListener(
                @NotNull final PLHidePro plugin,
                @NotNull final BrigadierTreeFilter treeFilter,
                @NotNull final DebugLogger debug) {
            // NORMAL priority: listeners registered at other priorities are ordered relative to
            // this one by PacketEvents.
            super(PacketListenerPriority.NORMAL);
            this.plugin = plugin;
            this.treeFilter = treeFilter;
            this.debug = debug;
        }

        @Override
        public void onPacketSend(@NotNull final PacketSendEvent event) {
            // This is called for every outgoing packet, so the cheap type check comes first.
            if (event.getPacketType() != PacketType.Play.Server.DECLARE_COMMANDS) {
                return;
            }
            final Player player = event.getPlayer();
            // There may be no Bukkit player for the connection yet. Such packets pass through
            // untouched.
            if (player == null) {
                return;
            }
            // Bypass players are sent the whole tree, as by the command-send listeners.
            if (plugin.permissionResolver().hasBypass(player)) {
                return;
            }
            try {
                final WrapperPlayServerDeclareCommands wrapper =
                        new WrapperPlayServerDeclareCommands(event);
                final CommandNode<?> root = wrapper.getNode();
                if (root == null) {
                    return;
                }
                // Collect the root command names and keep those the player may see.
                final Set<String> rootNames = new HashSet<>();
                // Only top-level command names are checked; the set collapses duplicate names.
                for (final CommandNode<?> child : root.getChildren()) {
                    rootNames.add(child.getName());
                }
                final Set<String> allowedNames = new HashSet<>();
                for (final String name : rootNames) {
                    if (treeFilter.isAllowed(player, name)) {
                        allowedNames.add(name);
                    }
                }
                // Nothing to hide: the original packet is sent unmodified.
                if (allowedNames.size() == rootNames.size()) {
                    return;
                }
                debug.debug(() -> "Rewriting DeclareCommands for " + player.getName()
                        + ": " + allowedNames.size() + "/" + rootNames.size());
                // The hidden commands are removed from the packet's tree in place. A tree sent
                // again would hold them as well wherever no command-send event filters it.
                for (final String name : rootNames) {
                    if (!allowedNames.contains(name)) {
                        root.removeCommand(name);
                    }
                }
            } catch (final Throwable t) {
                debug.warn("PacketEvents command-tree rewrite failed: " + t.getMessage());
            }
        }
    }
}
