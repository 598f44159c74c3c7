/*
 * Stand-in server (stubs/): an online player. getHandle() leads to the network classes that
 * BrandPacketInjector looks up; what the player receives is printed as "[<name>] ...".
 */
package org.bukkit.craftbukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.BrandPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;

public final class CraftPlayer implements Player {

    private final CraftServer server;
    private final String name;
    private final UUID uuid;
    private final ServerPlayer handle;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean op;
    private volatile boolean online = true;
    private volatile List<String> commands = List.of();

    public CraftPlayer(final CraftServer server, final String name, final boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.handle = new ServerPlayer(new ServerGamePacketListenerImpl(new Connection(this::receive)));
    }

    public ServerPlayer getHandle() { return handle; }

    /** The stand-in client: prints the packets it understands. */
    private void receive(final Packet packet) {
        if (packet instanceof ClientboundCustomPayloadPacket p && p.payload() instanceof BrandPayload brand) {
            server.print("[" + name + " brand] " + brand.brand().replaceAll("\u00A7.", ""));
        }
    }

    /** The command tree arrived: prints its top-level names, sorted. */
    public void receiveCommands(final List<String> names) {
        this.commands = List.copyOf(names);
        server.print("[" + name + " commands] " + String.join(", ", names));
    }

    public List<String> knownCommands() { return commands; }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public boolean isOp() { return op; }

    public void setOp(final boolean value) { this.op = value; }

    public void setPermission(final String node, final boolean value) { permissions.put(node.toLowerCase(), value); }

    @Override
    public boolean hasPermission(final String node) {
        final Boolean set = permissions.get(node.toLowerCase());
        // Only the exact node is looked up; Bukkit also grants a node's child permissions when the
        // parent is set, which this player does not.
        return set != null ? set : server.permissionDefault(node, op);
    }

    @Override
    public void sendMessage(final Component message) {
        for (final String line : PlainTextComponentSerializer.plainText().serialize(message).split("\n")) {
            server.print("[" + name + "] " + line);
        }
    }

    @Override
    public Component displayName() { return Component.text(name); }

    @Override
    public boolean isOnline() { return online; }

    public void setOnline(final boolean value) { this.online = value; }

    @Override
    public Player getPlayer() { return online ? this : null; }

    @Override
    public EntityScheduler getScheduler() {
        return (plugin, task, retired, delay) -> {
            server.getScheduler().runTaskLater(plugin, () -> {
                if (online) task.run(); else if (retired != null) retired.run();
            }, delay);
            // Always true, even once the player is offline; Folia's execute returns false for a
            // removed entity and schedules nothing.
            return true;
        };
    }
}
