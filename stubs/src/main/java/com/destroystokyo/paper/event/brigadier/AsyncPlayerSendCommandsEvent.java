/* Stand-in (stubs/) for Paper's AsyncPlayerSendCommandsEvent: the command tree about to be sent, editable in place. */
package com.destroystokyo.paper.event.brigadier;

import com.mojang.brigadier.tree.RootCommandNode;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Paper's event extends PlayerEvent; this stub extends Event directly and keeps the player itself.
 */
public final class AsyncPlayerSendCommandsEvent<S> extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final RootCommandNode<S> rootNode;

    public AsyncPlayerSendCommandsEvent(final Player player, final RootCommandNode<S> rootNode) {
        this.player = player;
        this.rootNode = rootNode;
    }

    public Player getPlayer() { return player; }

    public RootCommandNode<S> getRootNode() { return rootNode; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
