/* Stand-in (stubs/) for PacketEvents' listener base class. */
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract {

    private final PacketListenerPriority priority;

    protected PacketListenerAbstract(final PacketListenerPriority priority) {
        this.priority = priority;
    }

    public PacketListenerPriority getPriority() { return priority; }

    public void onPacketSend(final PacketSendEvent event) {
    }
}
