/* Stand-in (stubs/) for Folia's entity scheduler: runs the task after a delay in ticks, or "retired" once the entity is gone. */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {

    boolean execute(Plugin plugin, Runnable task, Runnable retired, long delayTicks);
}
