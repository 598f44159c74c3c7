/* Stand-in (stubs/) for Bukkit's Event: each event class keeps its own HandlerList. */
package org.bukkit.event;

public abstract class Event {

    public abstract HandlerList getHandlers();
}
