/*
 * Stand-in server (stubs/): the LuckPerms plugin, behind the real LuckPerms API (net.luckperms:api).
 * LuckPermsProvider.get() returns it; its event bus delivers a UserDataRecalculateEvent when the
 * console's "lp <player> <node> <true|false>" changes a player's permission. Other API calls are refused.
 */
package org.bukkit.craftbukkit;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.LuckPermsEvent;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;

import org.bukkit.craftbukkit.entity.CraftPlayer;

public final class LuckPermsStandIn extends StandInPlugin {

    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    private final EventBus bus = proxy(EventBus.class, (name, args) ->
            name.equals("subscribe") && args.length == 2 ? subscribe((Class<?>) args[0], (Consumer<?>) args[1]) : null);
    /**
     * Every LuckPerms method but getEventBus throws UnsupportedOperationException here, so
     * getUserManager and the rest of the API are unavailable.
     */
    private final LuckPerms api = proxy(LuckPerms.class, (name, args) -> name.equals("getEventBus") ? bus : null);

    public LuckPermsStandIn() {
        super("LuckPerms", List.of(), () -> { }, () -> { });
    }

    @Override
    public void onEnable() {
        provider("register", api);
    }

    @Override
    public void onDisable() {
        provider("unregister");
        subscribers.clear();
    }

    /** Sets the node on the player, then tells the event bus's subscribers that the user's data changed. */
    public void setPermission(final CraftPlayer player, final String node, final boolean value) {
        player.setPermission(node, value);
        final User user = proxy(User.class, (name, args) -> switch (name) {
            case "getUniqueId" -> player.getUniqueId();
            case "getUsername" -> player.getName();
            default -> null;
        });
        final UserDataRecalculateEvent event = proxy(UserDataRecalculateEvent.class, (name, args) -> switch (name) {
            case "getUser" -> user;
            case "getLuckPerms" -> api;
            case "getEventType" -> UserDataRecalculateEvent.class;
            default -> null;
        });
        for (final Subscriber s : subscribers) s.deliver(event);
    }

    private static void provider(final String method, final Object... args) {
        try {
            final Method m = args.length == 0
                    ? LuckPermsProvider.class.getDeclaredMethod(method)
                    : LuckPermsProvider.class.getDeclaredMethod(method, LuckPerms.class);
            m.setAccessible(true);
            m.invoke(null, args);
        } catch (final ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private interface Answer {
        Object answer(String method, Object[] args);
    }

    /** An object of the API interface answering the named methods; the others are refused. */
    private static <T> T proxy(final Class<T> type, final Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, args) -> {
            switch (m.getName()) {
                case "toString": return "LuckPerms stand-in " + type.getSimpleName();
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                default:
                    final Object value = answer.answer(m.getName(), args);
                    if (value == null) throw new UnsupportedOperationException("LuckPerms stand-in: " + m.getName());
                    return value;
            }
        }));
    }

    /** EventBus.subscribe(Class, Consumer): keeps the handler; the subscription it returns refuses all calls. */
    private EventSubscription<?> subscribe(final Class<?> eventClass, final Consumer<?> handler) {
        subscribers.add(new Subscriber(eventClass, handler));
        // Closing this subscription throws instead of removing the handler, as LuckPerms's close()
        // would; handlers stay until onDisable clears them.
        return proxy(EventSubscription.class, (name, args) -> null);
    }

    private record Subscriber(Class<?> eventClass, Consumer<?> handler) {

        @SuppressWarnings("unchecked")
        void deliver(final LuckPermsEvent event) {
            if (eventClass.isInstance(event)) ((Consumer<Object>) handler).accept(event);
        }
    }
}
