/* Stand-in (stubs/) for PacketEvents' listener base class. */
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract {

    /** The stand-in has one priority, so listeners run in the order they registered. */
    protected PacketListenerAbstract(final PacketListenerPriority priority) {
    }

    public void onPacketSend(final PacketSendEvent event) {
    }
}
