/* Stand-in (stubs/) for the server-side player, holding its game packet listener. */
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayer {

    private final ServerGamePacketListenerImpl connection;

    public ServerPlayer(final ServerGamePacketListenerImpl connection) {
        this.connection = connection;
    }
}
