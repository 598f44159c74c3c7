/* Stand-in (stubs/) for the server's custom payload type. */
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}
