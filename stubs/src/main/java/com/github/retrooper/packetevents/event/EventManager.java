/* Stand-in (stubs/) for PacketEvents' event manager: listeners called by priority for each outgoing packet. */
package com.github.retrooper.packetevents.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventManager {

    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(final PacketListenerAbstract listener) { listeners.add(listener); }

    public void unregisterListener(final PacketListenerAbstract listener) { listeners.remove(listener); }

    /** Passes an outgoing packet to every listener, lowest priority first. */
    public void callSend(final PacketSendEvent event) {
        final List<PacketListenerAbstract> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparing(PacketListenerAbstract::getPriority));
        for (final PacketListenerAbstract l : sorted) l.onPacketSend(event);
    }
}
