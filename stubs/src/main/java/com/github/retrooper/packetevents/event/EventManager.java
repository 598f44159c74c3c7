/* Stand-in (stubs/) for PacketEvents' event manager: listeners called for each outgoing packet. */
package com.github.retrooper.packetevents.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventManager {

    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(final PacketListenerAbstract listener) { listeners.add(listener); }

    public void unregisterListener(final PacketListenerAbstract listener) { listeners.remove(listener); }

    /** Passes an outgoing packet to every listener. */
    public void callSend(final PacketSendEvent event) {
        for (final PacketListenerAbstract l : listeners) l.onPacketSend(event);
    }
}
