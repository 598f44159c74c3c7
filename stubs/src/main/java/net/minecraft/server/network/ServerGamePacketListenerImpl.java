/* Stand-in (stubs/) for the server's game packet listener, holding the player's connection. */
package net.minecraft.server.network;

import net.minecraft.network.Connection;

public final class ServerGamePacketListenerImpl {

    private final Connection connection;

    public ServerGamePacketListenerImpl(final Connection connection) {
        this.connection = connection;
    }
}
