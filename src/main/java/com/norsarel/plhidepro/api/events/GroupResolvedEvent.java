package com.norsarel.plhidepro.api.events;

import com.norsarel.plhidepro.groups.Group;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Event carrying a player's resolved effective group.
 * The group may be {@code null} if no group matches.
 */
public final class GroupResolvedEvent extends Event {

    /**
     * Bukkit finds listeners through the static getHandlerList, so every instance shares this one
     * HandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Group group;

    /**
     * Not cancellable and both fields are final, so listeners can observe the resolved group but
     * cannot change or veto it.
     */
    public GroupResolvedEvent(final @NotNull Player player, final @Nullable Group group) {
        this.player = player;
        this.group = group;
    }

    /** The affected player. */
    public @NotNull Player player() { return player; }

    /** The resolved group, or {@code null} if none. */
    public @Nullable Group group() { return group; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }

    public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
}
