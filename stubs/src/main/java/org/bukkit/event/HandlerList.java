/* Stand-in (stubs/) for Bukkit's HandlerList: the registered handlers of one event class, kept in priority order. */
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public final class HandlerList {

    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<Registered> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    /** One handler method of a listener. */
    public record Registered(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {

        public void call(final Event event) throws InvocationTargetException, IllegalAccessException {
            if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) return;
            method.invoke(listener, event);
        }
    }

    public synchronized void register(final Registered handler) {
        final List<Registered> sorted = new ArrayList<>(handlers);
        sorted.add(handler);
        sorted.sort(Comparator.comparing(Registered::priority));
        handlers.clear();
        handlers.addAll(sorted);
    }

    /**
     * Gives the live list of records, where Bukkit returns a baked RegisteredListener array.
     */
    public List<Registered> getRegisteredListeners() { return handlers; }

    public static void unregisterAll(final Plugin plugin) {
        for (final HandlerList list : ALL) list.handlers.removeIf(h -> h.plugin() == plugin);
    }
}
