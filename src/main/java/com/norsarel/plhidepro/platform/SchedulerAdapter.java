package com.norsarel.plhidepro.platform;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Single interface hiding the Paper / Folia scheduler divergence so callers
 * never have to care which server type they are running on.
 */
public interface SchedulerAdapter {

    /** Run a task on the global / main thread. */
    void executeGlobal(Plugin plugin, Runnable task);

    /** Run a task after a delay on the global / main thread. */
    void scheduleGlobalDelayed(Plugin plugin, Runnable task, long delay, TimeUnit unit);

    /** Run a task at the owning region for a location. */
    void executeAt(Plugin plugin, Location location, Runnable task);

    /** Run a task on the region that owns an entity. */
    void executeForEntity(Plugin plugin, Entity entity, Consumer<Entity> task);

    /** Run a task asynchronously. */
    void executeAsync(Plugin plugin, Runnable task);

    /** Schedule a fixed-rate async task. */
    ScheduledTask scheduleAtFixedRateAsync(Plugin plugin, Runnable task, long initialDelay, long period, TimeUnit unit);

    /**
     * Handle returned by scheduleAtFixedRateAsync; cancel stops further runs. With a single
     * method, implementations can return a lambda or method reference.
     */
    interface ScheduledTask {
        void cancel();
    }
}
