/* Stand-in (stubs/) for Bukkit's Entity: its Folia scheduler. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

public interface Entity {

    EntityScheduler getScheduler();
}
