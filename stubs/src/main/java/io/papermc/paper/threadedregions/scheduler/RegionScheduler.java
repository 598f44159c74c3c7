/* Stand-in (stubs/) for Folia's region scheduler, with the signature the plugin calls: runs on the region owning the location. */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {

    void execute(Plugin plugin, Location location, Runnable task);
}
