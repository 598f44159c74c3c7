/* Stand-in (stubs/) for Folia's region scheduler, with the signature the plugin calls: delay in ticks. */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {

    void execute(Plugin plugin, Runnable task, Location location, long delayTicks);
}
