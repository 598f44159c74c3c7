/*
 * Implements the scheduler adapter on Folia by forwarding each call to the global region, region,
 * entity or async scheduler. Global and region tasks take plain runnables, while the delayed and
 * async Folia calls pass a task handle that these wrappers ignore. Fixed-rate async work is
 * wrapped so that runtime exceptions are logged, and the Folia task comes back as a handle that
 * can only be cancelled.
 */
package com.norsarel.plhidepro.platform;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Uses Folia's {@code io.papermc.paper.threadedregions} scheduler APIs.
 */
public final class FoliaSchedulerAdapter implements SchedulerAdapter {

    private final RegionScheduler regionScheduler;
    private final GlobalRegionScheduler globalRegionScheduler;
    private final AsyncScheduler asyncScheduler;

    public FoliaSchedulerAdapter() {
        // All three schedulers are fetched once here, so this adapter suits only servers that
        // provide them; the factory builds it only after detecting Folia.
        this.regionScheduler = Bukkit.getRegionScheduler();
        this.globalRegionScheduler = Bukkit.getGlobalRegionScheduler();
        this.asyncScheduler = Bukkit.getAsyncScheduler();
    }

    @Override
    public void executeGlobal(final Plugin plugin, final Runnable task) {
        globalRegionScheduler.execute(plugin, task);
    }

    @Override
    public void scheduleGlobalDelayed(final Plugin plugin, final Runnable task, final long delay, final TimeUnit unit) {
        // The global region scheduler counts in 50 ms ticks and takes no delay under one tick.
        globalRegionScheduler.runDelayed(plugin, t -> task.run(), Math.max(1L, unit.toMillis(delay) / 50L));
    }

    @Override
    public void executeAt(final Plugin plugin, final Location location, final Runnable task) {
        regionScheduler.execute(plugin, location, task);
    }

    @Override
    public void executeForEntity(final Plugin plugin, final Entity entity, final Consumer<Entity> task) {
        // The task runs after a one-tick delay on the entity's own scheduler; the retired callback
        // is null, so nothing runs in its place if the entity is removed first.
        entity.getScheduler().execute(plugin, () -> task.accept(entity), null, 1L);
    }

    @Override
    public void executeAsync(final Plugin plugin, final Runnable task) {
        asyncScheduler.runNow(plugin, t -> task.run());
    }

    @Override
    public SchedulerAdapter.ScheduledTask scheduleAtFixedRateAsync(
            final Plugin plugin,
            final Runnable task,
            final long initialDelay,
            final long period,
            final TimeUnit unit) {
        final var scheduled = asyncScheduler.runAtFixedRate(plugin,
                t -> {
                    try {
                        task.run();
                    } catch (final RuntimeException ex) {
                        // Runtime exceptions are logged as one severe line per stack frame and are
                        // not rethrown; Errors are not caught.
                        plugin.getLogger().severe("Async task threw: " + ex);
                        for (final StackTraceElement s : ex.getStackTrace()) {
                            plugin.getLogger().severe("\tat " + s);
                        }
                    }
                },
                initialDelay,
                period,
                unit);
        // The method reference fits the Folia task's cancel to the single-method ScheduledTask
        // interface.
        return scheduled::cancel;
    }
}
