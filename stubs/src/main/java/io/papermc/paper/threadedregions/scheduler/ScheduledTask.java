/* Stand-in (stubs/) for Folia's ScheduledTask. */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    void cancel();
}
