/*
 * Rotates spoofed server-brand text and sends it to players as a brand custom-payload packet built
 * through reflection. initReflection runs once, either from start or from the first sendBrand, and
 * stores a BrandSender closure; every send goes through that closure, and nothing is sent while it
 * is null. With two or more frames, a fixed-rate async task advances the shared currentIndex and
 * sends the next frame to every online player. sendBrand sends the current frame to one player
 * without advancing the index. updateBrand swaps the frames and period and restarts the task.
 */
package com.norsarel.plhidepro.packets;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.platform.SchedulerAdapter;
import com.norsarel.plhidepro.util.AdventureUtil;
import com.norsarel.plhidepro.util.DebugLogger;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Constructs and transmits the {@code minecraft:brand} payload packet
 * to players spoofing the server implementation. Handles cycling
 * animation frames between multiple brand entries and supports
 * placeholder substitution for player names and display names.
 *
 * <p>Uses reflection to access the NMS {@code BrandPayload} class.
 */
public final class BrandPacketInjector {
    private final PLHidePro plugin;
    private final DebugLogger debug;
    /**
     * Never mutated, only replaced by a new immutable copy; readers take a local snapshot before
     * using it.
     */
    private volatile List<String> brandLines;
    /**
     * Clamped to at least 50 ms when the task is scheduled.
     */
    private volatile long updatePeriodMs;
    /**
     * Index of the next frame for the broadcast task; sendBrand reads it without advancing it.
     */
    private final AtomicInteger currentIndex = new AtomicInteger(0);
    /**
     * Set before reflection is attempted, so a failed attempt is cached and never retried.
     */
    private volatile boolean reflectionInitialised = false;
    private volatile boolean reflectionAvailable = false;
    /**
     * Null until a reflection strategy succeeds; sendBrandPacket skips silently while it is null.
     */
    private volatile BrandSender brandSender;
    /**
     * Null when no rotation task is scheduled.
     */
    private SchedulerAdapter.ScheduledTask broadcastTask;

    /**
     * @param plugin        plugin instance
     * @param debug         debug logger
     * @param brandLines    list of brand frames to cycle through
     * @param updatePeriodMs period in milliseconds between frame changes
     */
    public BrandPacketInjector(@NotNull final PLHidePro plugin,
                                @NotNull final DebugLogger debug,
                                @NotNull final List<String> brandLines,
                                final long updatePeriodMs) {
        this.plugin = plugin;
        this.debug = debug;
        // Immutable copy: later changes to the caller's list do not affect the frames.
        this.brandLines = List.copyOf(brandLines);
        this.updatePeriodMs = updatePeriodMs;
    }

    /**
     * Updates the brand frames and period and restarts the broadcast task.
     *
     * @param newBrandLines new list of brand frames
     * @param newPeriod     new update period in ms
     */
    public void updateBrand(@NotNull final List<String> newBrandLines, final long newPeriod) {
        // Replaced whole, so a broadcast running meanwhile reads either the old or the new list.
        this.brandLines = List.copyOf(newBrandLines);
        // Reset before the task restarts; readers still take the index modulo their list's size,
        // as a broadcast may advance it before the reset.
        this.currentIndex.set(0);
        this.updatePeriodMs = newPeriod;
        restartBroadcastTask();
    }

    /**
     * Initialises reflection and, when more than one frame is configured,
     * starts the background broadcast task.
     */
    public void start() {
        // Without a working sender there is nothing to broadcast, so no task is scheduled on
        // failure.
        if (!initReflection()) {
            debug.warn("Brand injector: reflection failed, brand spoofing will not work");
            return;
        }
        // A single frame never changes, so no task runs; it reaches players only through
        // sendBrand.
        if (brandLines.size() > 1) {
            restartBroadcastTask();
        }
    }

    /**
     * Cancels any existing task before scheduling, so this instance keeps at most one task. With
     * zero or one frame it only cancels. When called from updateBrand before start, the new task
     * runs but sends nothing until a sender exists.
     */
    private void restartBroadcastTask() {
        if (broadcastTask != null) {
            broadcastTask.cancel();
            broadcastTask = null;
        }
        if (brandLines.size() > 1) {
            // For example, a period of 20 ms becomes 50 ms, while 1000 ms stays 1000 ms. The
            // initial delay equals the period, so the first frame change comes one period after
            // scheduling.
            final long periodMs = Math.max(50L, updatePeriodMs);
            broadcastTask = plugin.scheduler().scheduleAtFixedRateAsync(
                    plugin, this::broadcastAsync, periodMs, periodMs, TimeUnit.MILLISECONDS);
            debug.info("Brand animation started: " + brandLines.size() + " frames, period=" + periodMs + "ms");
        }
    }

    /**
     * Cancels the background broadcast task.
     */
    public void stop() {
        if (broadcastTask != null) {
            broadcastTask.cancel();
            broadcastTask = null;
        }
    }

    private void broadcastAsync() {
        // A local snapshot keeps size and get consistent even if updateBrand swaps the list during
        // this run.
        final List<String> lines = brandLines;
        if (lines.isEmpty()) return;
        // getAndUpdate returns the old index and stores the next one: with 3 frames and index 2 it
        // returns 2 and stores 0. The outer modulo covers an index left over from a longer list:
        // index 4 with a new 2-frame list gives frame 0.
        final int idx = currentIndex.getAndUpdate(i -> (i + 1) % lines.size()) % lines.size();
        final String brand = lines.get(idx);
        // Every player gets the same frame; placeholders are filled per player inside
        // sendBrandPacket.
        for (final Player player : Bukkit.getOnlinePlayers()) {
            sendBrandPacket(player, brand);
        }
    }

    /**
     * Sends the current brand frame to a specific player immediately.
     *
     * @param player the player to send to
     */
    public void sendBrand(@NotNull final Player player) {
        // Triggers reflection lazily, so this works even if start was never called.
        if (!initReflection()) return;
        final List<String> lines = brandLines;
        if (lines.isEmpty()) return;
        final String brand = lines.get(currentIndex.get() % lines.size());
        sendBrandPacket(player, brand);
    }

    /**
     * Catches every Throwable per player, so one failed send is logged and the broadcast loop
     * continues with the rest.
     */
    private void sendBrandPacket(@NotNull final Player player, @NotNull final String brandTemplate) {
        if (brandSender == null) {
            return;
        }
        try {
            final String brand = applyPlaceholders(brandTemplate, player);
            debug.debug("Brand: sending '" + brand + "' to " + player.getName());
            brandSender.send(player, brand);
            debug.debug("Brand: packet sent to " + player.getName());
        } catch (final Throwable t) {
            debug.warn("Brand send failed for " + player.getName() + ": " + t.getMessage());
        }
    }

    @NotNull
    private String applyPlaceholders(@NotNull final String template,
                                      @NotNull final Player player) {
        // {name} and {displayname} are replaced before parsing, so the substituted names are
        // parsed along with the template. The display name is first turned into section-sign
        // legacy text.
        String result = template
                .replace("{name}", player.getName())
                .replace("{displayname}", LegacyComponentSerializer.legacySection()
                        .serialize(player.displayName()));
        // If parsing throws, the string with placeholders already replaced is used as is.
        try {
            Component component = AdventureUtil.parse(result);
            result = LegacyComponentSerializer.legacySection().serialize(component);
        } catch (final Throwable ignored) {
            // Parsing failed; use the raw string
        }
        // Append §r (reset) so the brand does not carry styles over.
        return result + "\u00A7r";
    }

    /**
     * Synchronized, and the flag is set first, so concurrent first calls wait and every later call
     * returns the cached result, including false.
     */
    private synchronized boolean initReflection() {
        if (reflectionInitialised) return reflectionAvailable;
        reflectionInitialised = true;

        debug.info("Brand injector: initialising reflection...");

        // Try Strategy 1: BrandPayload(String)
        brandSender = tryBrandPayloadString();
        if (brandSender != null) {
            reflectionAvailable = true;
            debug.info("Brand injector: Strategy 1 (BrandPayload(String)) works");
            return true;
        }

        // Try Strategy 2: BrandPayload(FriendlyByteBuf)
        brandSender = tryBrandPayloadFriendlyByteBuf();
        if (brandSender != null) {
            reflectionAvailable = true;
            debug.info("Brand injector: Strategy 2 (BrandPayload(FriendlyByteBuf)) works");
            return true;
        }

        // Both failed - dump diagnostics
        debug.warn("Brand injector: ALL strategies failed. Dumping diagnostics...");
        dumpDiagnostics();
        return false;
    }

    /**
     * Returns null on any failure: missing class, missing String constructor, or no send chain.
     * Otherwise returns a closure that builds a fresh payload on each send.
     */
    private BrandSender tryBrandPayloadString() {
        try {
            debug.debug("Strategy 1: trying BrandPayload(String)...");
            final Class<?> brandPayloadClass =
                    Class.forName("net.minecraft.network.protocol.common.custom.BrandPayload");

            Constructor<?> bpCtor;
            try {
                bpCtor = brandPayloadClass.getDeclaredConstructor(String.class);
            } catch (final NoSuchMethodException e) {
                debug.debug("Strategy 1: BrandPayload(String) constructor not found");
                return null;
            }
            bpCtor.setAccessible(true);

            final SendChain chain = buildSendChain(brandPayloadClass);
            if (chain == null) {
                debug.debug("Strategy 1: could not build send chain");
                return null;
            }

            // Reflective exceptions thrown here are not caught locally; they reach the catch in
            // sendBrandPacket.
            return (player, brand) -> {
                final Object payload = bpCtor.newInstance(brand);
                chain.send(player, payload);
            };
        } catch (final Throwable t) {
            debug.debug("Strategy 1 failed: " + t.getMessage());
            return null;
        }
    }

    /**
     * Builds a payload from a buffer instead of a String. The brand is written as a UTF string
     * into a FriendlyByteBuf that wraps a Netty buffer, and the payload constructor then reads it
     * back.
     */
    private BrandSender tryBrandPayloadFriendlyByteBuf() {
        try {
            debug.debug("Strategy 2: trying BrandPayload(FriendlyByteBuf)...");
            final Class<?> fbbClass =
                    Class.forName("net.minecraft.network.FriendlyByteBuf");

            final Constructor<?> bufCtor = fbbClass.getDeclaredConstructor(ByteBuf.class);
            bufCtor.setAccessible(true);

            // getMethod finds only public methods, including inherited ones.
            final Method writeUtf = fbbClass.getMethod("writeUtf", String.class);

            final Class<?> brandPayloadClass =
                    Class.forName("net.minecraft.network.protocol.common.custom.BrandPayload");
            Constructor<?> bpCtor;
            try {
                bpCtor = brandPayloadClass.getDeclaredConstructor(fbbClass);
            } catch (final NoSuchMethodException e) {
                debug.debug("Strategy 2: BrandPayload(FriendlyByteBuf) constructor not found");
                return null;
            }
            bpCtor.setAccessible(true);

            final SendChain chain = buildSendChain(brandPayloadClass);
            if (chain == null) {
                debug.debug("Strategy 2: could not build send chain");
                return null;
            }

            return (player, brand) -> {
                // A new unpooled heap buffer is made for each send, so no buffer is shared between
                // players or frames.
                final ByteBuf nettyBuf = Unpooled.buffer();
                final Object friendlyBuf = bufCtor.newInstance(nettyBuf);
                writeUtf.invoke(friendlyBuf, brand);
                final Object payload = bpCtor.newInstance(friendlyBuf);
                chain.send(player, payload);
            };
        } catch (final Throwable t) {
            debug.debug("Strategy 2 failed: " + t.getMessage());
            return null;
        }
    }

    /**
     * Resolves, once, every reflective piece needed to send a payload: the packet constructor,
     * CraftPlayer.getHandle, the field path ServerPlayer to game listener to Connection, and a
     * send method. Returns null if any piece is missing. The closure walks that path again on each
     * call, so it always uses the player's current connection.
     */
    private SendChain buildSendChain(@NotNull final Class<?> payloadType) {
        try {
            final Class<?> packetClass =
                    Class.forName("net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket");

            Constructor<?> pktCtor = null;
            // First pass: a one-parameter constructor whose parameter type accepts this payload
            // class or one of its supertypes.
            for (final Constructor<?> c : packetClass.getDeclaredConstructors()) {
                c.setAccessible(true);
                if (c.getParameterCount() == 1
                        && c.getParameterTypes()[0].isAssignableFrom(payloadType)) {
                    pktCtor = c;
                    break;
                }
            }
            // Fallback: any one-parameter constructor. A mismatched one fails only at send time,
            // inside newInstance, and that failure is caught in sendBrandPacket.
            if (pktCtor == null) {
                for (final Constructor<?> c : packetClass.getDeclaredConstructors()) {
                    if (c.getParameterCount() == 1) {
                        c.setAccessible(true);
                        pktCtor = c;
                        break;
                    }
                }
            }
            if (pktCtor == null) {
                debug.debug("No ClientboundCustomPayloadPacket constructor found");
                return null;
            }

            final Class<?> craftPlayerClass =
                    Class.forName("org.bukkit.craftbukkit.entity.CraftPlayer");
            final Method getHandle = craftPlayerClass.getMethod("getHandle");

            final Class<?> serverPlayerClass =
                    Class.forName("net.minecraft.server.level.ServerPlayer");
            // Fields are found by type, not name, so a renamed field still matches as long as its
            // type is unchanged.
            final Field connectionField = findField(serverPlayerClass,
                    "net.minecraft.server.network.ServerGamePacketListenerImpl");
            if (connectionField == null) {
                debug.debug("ServerPlayer.connection field not found");
                return null;
            }

            final Class<?> sglClass =
                    Class.forName("net.minecraft.server.network.ServerGamePacketListenerImpl");
            final Field connField = findField(sglClass, "net.minecraft.network.Connection");
            if (connField == null) {
                debug.debug("ServerGamePacketListenerImpl.connection field not found");
                return null;
            }

            final Class<?> connectionClass =
                    Class.forName("net.minecraft.network.Connection");
            final Class<?> packetInterface =
                    Class.forName("net.minecraft.network.protocol.Packet");
            Method sendMethod = null;
            // Takes the first declared one-argument method named send whose parameter is Packet or
            // a subtype. Overloads with more parameters are ignored.
            for (final Method m : connectionClass.getDeclaredMethods()) {
                if (m.getName().equals("send") && m.getParameterCount() == 1
                        && packetInterface.isAssignableFrom(m.getParameterTypes()[0])) {
                    m.setAccessible(true);
                    sendMethod = m;
                    break;
                }
            }
            if (sendMethod == null) {
                debug.debug("Connection.send(Packet) method not found");
                return null;
            }

            // Final copies of the two locals assigned in loops, for capture by the lambda below.
            final Constructor<?> finalPktCtor = pktCtor;
            final Method finalSendMethod = sendMethod;

            // Per call: build the packet, get the server-side player handle, read its game
            // listener, read that listener's Connection, then send.
            return (player, payload) -> {
                final Object packet = finalPktCtor.newInstance(payload);
                final Object serverPlayer = getHandle.invoke(player);
                final Object gameListener = connectionField.get(serverPlayer);
                final Object connection = connField.get(gameListener);
                finalSendMethod.invoke(connection, packet);
            };
        } catch (final Throwable t) {
            debug.debug("buildSendChain failed: " + t.getMessage());
            return null;
        }
    }

    /**
     * Returns the first field whose type is the target type or a subtype. Declared fields, private
     * ones included, are checked first; then public fields, inherited ones included. Returns null
     * if the target class cannot be loaded or no field matches.
     */
    private Field findField(@NotNull final Class<?> ownerClass,
                             @NotNull final String targetTypeName) {
        final Class<?> targetType;
        try {
            targetType = Class.forName(targetTypeName);
        } catch (final ClassNotFoundException e) {
            return null;
        }

        for (final Field f : ownerClass.getDeclaredFields()) {
            if (targetType.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                return f;
            }
        }

        for (final Field f : ownerClass.getFields()) {
            if (targetType.isAssignableFrom(f.getType())) {
                return f;
            }
        }

        return null;
    }

    /**
     * Logged at warn level so it is visible without debug mode. It reports which of the listed
     * classes load, then the constructors and send methods of three of them. Each section has its
     * own try, so a missing class skips only that section.
     */
    private void dumpDiagnostics() {
        final String[] classes = {
                "net.minecraft.network.protocol.common.custom.BrandPayload",
                "net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket",
                "net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket$CustomPacketPayload",
                "net.minecraft.network.protocol.common.CustomPacketPayload",
                "net.minecraft.network.FriendlyByteBuf",
                "net.minecraft.network.Connection",
                "net.minecraft.network.protocol.Packet",
                "net.minecraft.server.network.ServerGamePacketListenerImpl",
                "net.minecraft.server.level.ServerPlayer",
                "org.bukkit.craftbukkit.entity.CraftPlayer"
        };

        debug.warn("=== NMS Class Availability ===");
        for (final String name : classes) {
            try {
                Class.forName(name);
                debug.warn("  [OK] " + name);
            } catch (final ClassNotFoundException e) {
                debug.warn("  [MISSING] " + name);
            }
        }

        try {
            final Class<?> bp = Class.forName("net.minecraft.network.protocol.common.custom.BrandPayload");
            debug.warn("=== BrandPayload constructors ===");
            for (final Constructor<?> c : bp.getDeclaredConstructors()) {
                debug.warn("  " + c);
            }
        } catch (final Throwable ignored) { }

        try {
            final Class<?> cpp = Class.forName("net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket");
            debug.warn("=== ClientboundCustomPayloadPacket constructors ===");
            for (final Constructor<?> c : cpp.getDeclaredConstructors()) {
                debug.warn("  " + c);
            }
        } catch (final Throwable ignored) { }

        try {
            final Class<?> conn = Class.forName("net.minecraft.network.Connection");
            debug.warn("=== Connection.send methods ===");
            for (final Method m : conn.getDeclaredMethods()) {
                if (m.getName().startsWith("send")) {
                    debug.warn("  " + m);
                }
            }
        } catch (final Throwable ignored) { }
    }

    /**
     * Declared to throw Throwable, so reflective exceptions pass through the closures to the catch
     * in sendBrandPacket.
     */
    @FunctionalInterface
    private interface SendChain {
        void send(Player player, Object payload) throws Throwable;
    }

    /**
     * Also throws Throwable, letting the strategy closures call newInstance and invoke without
     * wrapping checked exceptions.
     */
    @FunctionalInterface
    private interface BrandSender {
        void send(Player player, String brand) throws Throwable;
    }
}
