/* Stand-in (stubs/) for PacketEvents' listener priorities. */
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority {
    NORMAL
}
