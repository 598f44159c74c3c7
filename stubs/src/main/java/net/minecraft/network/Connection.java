/* Stand-in (stubs/) for the server's player connection: send hands the packet to the stand-in client. */
package net.minecraft.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

public final class Connection {

    private final Consumer<Packet> client;

    public Connection(final Consumer<Packet> client) {
        this.client = client;
    }

    public void send(final Packet packet) { client.accept(packet); }
}
