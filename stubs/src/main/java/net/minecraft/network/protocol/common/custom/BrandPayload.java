/* Stand-in (stubs/) for the server's minecraft:brand payload. */
package net.minecraft.network.protocol.common.custom;

public record BrandPayload(String brand) implements CustomPacketPayload {
}
