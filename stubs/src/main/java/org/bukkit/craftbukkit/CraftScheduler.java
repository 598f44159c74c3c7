/*
 * Stand-in server (stubs/): the scheduler. A main thread ticks every 50 ms, runs due sync tasks and
 * the work handed to it; async tasks run in a pool. Serves Bukkit's scheduler and Folia's.
 */
package org.bukkit.craftbukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class CraftScheduler implements BukkitScheduler, AsyncScheduler, GlobalRegionScheduler, RegionScheduler {

    private static final long TICK_NANOS = 50_000_000L;

    private final BlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        final Thread t = new Thread(r, "Async worker");
        t.setDaemon(true);
        return t;
    });
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private volatile long tick;

    /** A scheduled task: once, or every period ticks, until cancelled. */
    final class Task implements BukkitTask, ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final boolean isAsync;
        final long period;
        long nextTick;
        volatile boolean cancelled;

        Task(final Plugin plugin, final Consumer<ScheduledTask> body, final boolean isAsync, final long delay, final long period) {
            this.plugin = plugin;
            this.body = body;
            this.isAsync = isAsync;
            this.period = period;
            this.nextTick = tick + Math.max(1L, delay);
        }

        void run() {
            if (cancelled) return;
            try {
                body.accept(this);
            } catch (final Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Task of " + plugin.getName() + " threw " + t, t);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }

    public void start() {
        mainThread.start();
    }

    public boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            tick++;
            for (final Task t : tasks) {
                if (t.nextTick > tick) continue;
                if (t.period > 0) t.nextTick = tick + t.period; else tasks.remove(t);
                if (t.isAsync) async.execute(t::run); else t.run();
            }
            next += TICK_NANOS;
            try {
                for (long wait; (wait = next - System.nanoTime()) > 0; ) {
                    final Runnable r = mainQueue.poll(wait, TimeUnit.NANOSECONDS);
                    if (r != null) r.run();
                }
            } catch (final InterruptedException ex) {
                return;
            }
        }
    }

    /** Runs the work on the main thread and waits for its result. */
    public <T> T callOnMain(final Callable<T> work) {
        final FutureTask<T> f = new FutureTask<>(work);
        if (isMainThread()) f.run(); else mainQueue.add(f);
        try {
            return f.get();
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        } catch (final ExecutionException ex) {
            throw ex.getCause() instanceof RuntimeException re ? re : new IllegalStateException(ex.getCause());
        }
    }

    /** Runs the work in the async pool and waits for it. */
    public void runAsyncAndWait(final Runnable work) {
        try {
            async.submit(work).get();
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (final ExecutionException ex) {
            throw new IllegalStateException(ex.getCause());
        }
    }

    public void shutdown() {
        running = false;
        mainThread.interrupt();
        async.shutdownNow();
    }

    private Task schedule(final Plugin plugin, final Consumer<ScheduledTask> body, final boolean isAsync,
                          final long delay, final long period) {
        final Task t = new Task(plugin, body, isAsync, delay, period);
        tasks.add(t);
        return t;
    }

    private static long ticks(final long nanos) {
        return (nanos + TICK_NANOS - 1) / TICK_NANOS;
    }

    /** Tasks of the plugin still waiting to run. */
    public int pendingTasks(final Plugin plugin) {
        return (int) tasks.stream().filter(t -> t.plugin == plugin).count();
    }

    @Override
    public void cancelTasks(final Plugin plugin) {
        for (final Task t : tasks) if (t.plugin == plugin) t.cancel();
    }

    // -- Bukkit ------------------------------------------------------------

    @Override
    public BukkitTask runTask(final Plugin plugin, final Runnable task) {
        return schedule(plugin, t -> task.run(), false, 0L, 0L);
    }

    @Override
    public BukkitTask runTaskLater(final Plugin plugin, final Runnable task, final long delayTicks) {
        return schedule(plugin, t -> task.run(), false, delayTicks, 0L);
    }

    @Override
    public BukkitTask runTaskAsynchronously(final Plugin plugin, final Runnable task) {
        final Task t = new Task(plugin, s -> task.run(), true, 0L, 0L);
        async.execute(t::run);
        return t;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(final Plugin plugin, final Runnable task, final long delayTicks, final long periodTicks) {
        return schedule(plugin, t -> task.run(), true, delayTicks, Math.max(1L, periodTicks));
    }

    // -- Folia -------------------------------------------------------------

    @Override
    public ScheduledTask runNow(final Plugin plugin, final Consumer<ScheduledTask> task) {
        final Task t = new Task(plugin, task, true, 0L, 0L);
        async.execute(t::run);
        return t;
    }

    @Override
    public ScheduledTask runAtFixedRate(final Plugin plugin, final Consumer<ScheduledTask> task,
                                        final long initialDelay, final long period, final TimeUnit unit) {
        // Folia's async scheduler keeps time in the given unit, but here both values are rounded
        // up to whole 50 ms ticks by ticks(): 120 ms becomes (120,000,000 + 49,999,999) /
        // 50,000,000 = 3 ticks, or 150 ms, and a zero delay still waits for the next tick.
        return schedule(plugin, task, true, ticks(unit.toNanos(initialDelay)), Math.max(1L, ticks(unit.toNanos(period))));
    }

    @Override
    public void execute(final Plugin plugin, final Runnable task) {
        runTask(plugin, task);
    }

    @Override
    public ScheduledTask runDelayed(final Plugin plugin, final Consumer<ScheduledTask> task, final long delayTicks) {
        return schedule(plugin, task, false, delayTicks, 0L);
    }

    @Override
    public void execute(final Plugin plugin, final Location location, final Runnable task) {
        // Folia runs this on the thread that owns the location's region; here the location is
        // ignored, and the task goes to the single main thread on the next tick, just like
        // runTask.
        runTask(plugin, task);
    }
}
