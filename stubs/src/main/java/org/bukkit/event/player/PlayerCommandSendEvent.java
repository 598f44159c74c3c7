/* Stand-in (stubs/) for Bukkit's PlayerCommandSendEvent: the labels about to be sent; removals hide them. */
package org.bukkit.event.player;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class PlayerCommandSendEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Collection<String> commands;

    public PlayerCommandSendEvent(final Player player, final Collection<String> commands) {
        this.player = player;
        this.commands = commands;
    }

    public Player getPlayer() { return player; }

    public Collection<String> getCommands() { return commands; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
