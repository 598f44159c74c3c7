/* Stand-in (stubs/) for PacketEvents' entry point: set while the stand-in PacketEvents plugin is enabled. */
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;

public final class PacketEvents {

    private static volatile PacketEvents api;

    private final EventManager eventManager = new EventManager();

    public static PacketEvents getAPI() { return api; }

    public static void setAPI(final PacketEvents newApi) { api = newApi; }

    public EventManager getEventManager() { return eventManager; }
}
