/* Stand-in (stubs/) for the server's network Packet type, looked up by BrandPacketInjector by name. */
package net.minecraft.network.protocol;

public interface Packet {
}
