/* Stand-in (stubs/) for Bukkit's plugin manager: enables and disables plugins, registers listeners, dispatches events by priority. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {

    private final Server server;
    private final Set<Class<?>> missingEvents;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<Plugin, List<Command>> commands = new ConcurrentHashMap<>();

    /** missingEvents: event classes this server does not have, so listeners for them are refused. */
    public PluginManager(final Server server, final Set<Class<?>> missingEvents) {
        this.server = server;
        this.missingEvents = missingEvents;
    }

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    public Plugin getPlugin(final String name) {
        for (final Plugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public boolean isPluginEnabled(final String name) {
        final Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    /** Registers the plugin's plugin.yml commands, then calls onEnable. */
    public void enablePlugin(final JavaPlugin plugin) {
        if (!plugins.contains(plugin)) plugins.add(plugin);
        final List<Command> own = PluginCommandYamlParser.parse(plugin);
        for (final Command c : own) server.getCommandMap().register(plugin.getName(), c);
        commands.put(plugin, own);
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        // No PluginEnableEvent is fired here, nor PluginDisableEvent in disablePlugin, unlike
        // Bukkit's plugin manager.
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (final Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then drops the plugin's tasks, listeners and commands. */
    public void disablePlugin(final Plugin plugin) {
        if (!(plugin instanceof JavaPlugin jp) || !jp.isEnabled()) return;
        jp.setEnabled(false);
        try {
            jp.onDisable();
        } catch (final Throwable t) {
            jp.getLogger().log(Level.SEVERE, "Error occurred while disabling " + jp.getName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        server.getCommandMap().unregister(commands.getOrDefault(plugin, List.of()));
    }

    public void registerEvents(final Listener listener, final Plugin plugin) {
        final List<HandlerList.Registered> found = new ArrayList<>();
        for (final Method m : listener.getClass().getDeclaredMethods()) {
            final EventHandler handler = m.getAnnotation(EventHandler.class);
            // Methods with a wrong signature are skipped silently; Bukkit logs an error for an
            // @EventHandler method whose single parameter is not an Event.
            if (handler == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            final Class<?> type = m.getParameterTypes()[0];
            // Bukkit throws IllegalPluginAccessException with this message; here it is an
            // IllegalStateException.
            if (missingEvents.contains(type)) {
                throw new IllegalStateException("Unable to find handler list for event " + type.getName());
            }
            m.setAccessible(true);
            found.add(new HandlerList.Registered(plugin, listener, m, handler.priority(), handler.ignoreCancelled()));
        }
        for (final HandlerList.Registered r : found) handlerList(r.method().getParameterTypes()[0]).register(r);
    }

    private static HandlerList handlerList(final Class<?> type) {
        try {
            final Method m = type.getMethod("getHandlerList");
            return (HandlerList) m.invoke(null);
        } catch (final ReflectiveOperationException ex) {
            throw new IllegalStateException("Unable to find handler list for event " + type.getName(), ex);
        }
    }

    public void callEvent(final Event event) {
        for (final HandlerList.Registered r : event.getHandlers().getRegisteredListeners()) {
            if (!r.plugin().isEnabled()) continue;
            try {
                r.call(event);
            } catch (final InvocationTargetException ex) {
                r.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + r.plugin().getName(), ex.getCause());
            } catch (final IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
