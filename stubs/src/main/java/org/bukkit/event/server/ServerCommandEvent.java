/* Stand-in (stubs/) for Bukkit's ServerCommandEvent: a console command before it runs. */
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ServerCommandEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final CommandSender sender;
    private final String command;

    public ServerCommandEvent(final CommandSender sender, final String command) {
        this.sender = sender;
        this.command = command;
    }

    public CommandSender getSender() { return sender; }

    public String getCommand() { return command; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
