/* Stand-in (stubs/) for Bukkit's PlayerCommandPreprocessEvent: a typed "/..." line before it runs. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class PlayerCommandPreprocessEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    /**
     * The message is fixed here; Bukkit's event also has setMessage, so handlers there can rewrite
     * the command.
     */
    private final String message;
    private boolean cancelled;

    public PlayerCommandPreprocessEvent(final Player player, final String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }

    public String getMessage() { return message; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(final boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
