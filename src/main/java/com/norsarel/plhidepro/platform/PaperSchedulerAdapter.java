/*
 * Sends every kind of plugin task to the one Bukkit scheduler. Global, location and entity work
 * all run on the main thread, and only executeAsync and the fixed-rate timer leave it. Delays and
 * periods in any TimeUnit go through ticks() first, so callers can pass milliseconds or seconds
 * while Bukkit receives whole ticks.
 */
package com.norsarel.plhidepro.platform;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Uses the Bukkit scheduler: one main thread, so "global", "at a location" and "for an entity" all
 * run there. Delays and periods are converted to 50 ms ticks.
 */
public final class PaperSchedulerAdapter implements SchedulerAdapter {

    private static final long MILLIS_PER_TICK = 50L;

    private final BukkitScheduler scheduler;

    public PaperSchedulerAdapter() {
        this.scheduler = Bukkit.getScheduler();
    }

    /**
     * Integer division truncates to whole ticks: 1 second gives 20, 700 ms gives 14, and anything
     * under 50 ms gives 0.
     */
    private static long ticks(final long amount, final TimeUnit unit) {
        return unit.toMillis(amount) / MILLIS_PER_TICK;
    }

    @Override
    public void executeGlobal(final Plugin plugin, final Runnable task) {
        scheduler.runTask(plugin, task);
    }

    @Override
    public void scheduleGlobalDelayed(final Plugin plugin, final Runnable task, final long delay, final TimeUnit unit) {
        scheduler.runTaskLater(plugin, task, ticks(delay, unit));
    }

    @Override
    public void executeAt(final Plugin plugin, final Location location, final Runnable task) {
        // The location is not used; the task runs on the next main-thread tick, just like
        // executeGlobal.
        scheduler.runTask(plugin, task);
    }

    @Override
    public void executeForEntity(final Plugin plugin, final Entity entity, final Consumer<Entity> task) {
        // One tick later, as on Folia.
        scheduler.runTaskLater(plugin, () -> task.accept(entity), 1L);
    }

    @Override
    public void executeAsync(final Plugin plugin, final Runnable task) {
        scheduler.runTaskAsynchronously(plugin, task);
    }

    @Override
    public SchedulerAdapter.ScheduledTask scheduleAtFixedRateAsync(
            final Plugin plugin,
            final Runnable task,
            final long initialDelay,
            final long period,
            final TimeUnit unit) {
        // Both values pass through ticks(), so a delay or period given in milliseconds loses any
        // part below 50 ms.
        final BukkitTask scheduled = scheduler.runTaskTimerAsynchronously(plugin, task,
                ticks(initialDelay, unit), ticks(period, unit));
        // The method reference is the handle handed back; invoking it cancels the underlying
        // Bukkit timer.
        return scheduled::cancel;
    }
}
