/* Stand-in (stubs/) for PacketEvents' outgoing-packet event: the packet's type, its player and its content; cancelled packets are not sent. */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;

import org.bukkit.entity.Player;

public final class PacketSendEvent {

    private final Player player;
    private final PacketType.Play.Server packetType;
    private final Object content;
    private boolean cancelled;

    public PacketSendEvent(final Player player, final PacketType.Play.Server packetType, final Object content) {
        this.player = player;
        this.packetType = packetType;
        this.content = content;
    }

    public Player getPlayer() { return player; }

    public PacketType.Play.Server getPacketType() { return packetType; }

    public Object getContent() { return content; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(final boolean cancel) { this.cancelled = cancel; }
}
