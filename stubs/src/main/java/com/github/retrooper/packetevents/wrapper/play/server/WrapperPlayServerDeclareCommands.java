/* Stand-in (stubs/) for PacketEvents' DeclareCommands wrapper: the command tree the packet carries. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.mojang.brigadier.tree.CommandNode;

public final class WrapperPlayServerDeclareCommands {

    private final CommandNode<?> node;

    public WrapperPlayServerDeclareCommands(final PacketSendEvent event) {
        this.node = (CommandNode<?>) event.getContent();
    }

    public CommandNode<?> getNode() { return node; }
}
