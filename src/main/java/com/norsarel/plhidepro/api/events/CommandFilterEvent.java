/*
 * Bukkit event that hands listeners a player and a command string and lets any of them cancel it
 * through setCancelled, with isCancelled reporting the outcome afterward.
 */
package com.norsarel.plhidepro.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Cancellable event carrying a player and the command being filtered.
 */
public final class CommandFilterEvent extends Event implements Cancellable {

    /**
     * One list shared by every instance, because Bukkit registers listeners through the static
     * getHandlerList and dispatches through getHandlers.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String command;
    /**
     * Starts false and changes only through setCancelled; later calls overwrite earlier ones.
     */
    private boolean cancelled;

    public CommandFilterEvent(final @NotNull Player player, final @NotNull String command) {
        this.player = player;
        this.command = command;
    }

    public @NotNull Player player() { return player; }

    public @NotNull String command() { return command; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(final boolean cancel) { this.cancelled = cancel; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }

    public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
}
