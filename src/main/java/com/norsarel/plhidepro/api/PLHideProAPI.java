package com.norsarel.plhidepro.api;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.filters.FilterEngine;
import com.norsarel.plhidepro.filters.FilterResult;
import com.norsarel.plhidepro.groups.Group;
import com.norsarel.plhidepro.groups.GroupManager;
import com.norsarel.plhidepro.permissions.PermissionResolver;

import java.util.Collection;
import java.util.Objects;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Integration API for other plugins. Obtain via
 * {@link PLHideProServiceProvider#get()}.
 */
public final class PLHideProAPI {

    private final PLHidePro plugin;
    private final FilterEngine filterEngine;
    private final GroupManager groupManager;
    private final PermissionResolver permissionResolver;

    public PLHideProAPI(
            final @NotNull PLHidePro plugin,
            final @NotNull FilterEngine filterEngine,
            final @NotNull GroupManager groupManager,
            final @NotNull PermissionResolver permissionResolver
    ) {
        // Fails fast here, so a missing dependency surfaces at construction rather than on the
        // first API call.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.filterEngine = Objects.requireNonNull(filterEngine, "filterEngine");
        this.groupManager = Objects.requireNonNull(groupManager, "groupManager");
        this.permissionResolver = Objects.requireNonNull(permissionResolver, "permissionResolver");
    }

    /** @return the plugin version */
    public @NotNull String getVersion() {
        return plugin.getVersion();
    }

    /** @return the effective group, or null if none */
    public @Nullable Group getEffectiveGroup(final @NotNull Player player) {
        return groupManager.resolveEffectiveGroup(player);
    }

    /** @return all groups the player matches */
    public @NotNull Collection<Group> getMatchingGroups(final @NotNull Player player) {
        return groupManager.matchingGroups(player);
    }

    /** @return the filter result for a command */
    public @NotNull FilterResult evaluateCommand(
            final @NotNull Player player,
            final @NotNull String command
    ) {
        // The command string is passed through unchanged. BrigadierTreeFilter.isAllowed lowercases
        // names before calling the same engine, so mixed-case input reaches it differently from
        // there.
        return filterEngine.evaluate(player, command);
    }

    /** @return true if the player has bypass permissions */
    public boolean hasBypass(final @NotNull Player player) {
        return permissionResolver.hasBypass(player);
    }

    /** Invalidates the permission resolver's cached data for a player. */
    public void invalidatePlayer(final @NotNull Player player) {
        // Only the permission resolver is called; this method itself clears no CacheManager entry.
        permissionResolver.invalidate(player);
    }

    /** Invalidates all global caches. */
    public void invalidateAll() {
        // Clears the permission, group, command-filter and tree caches. Compiled regexes are kept,
        // and the tree generation counter is not bumped here.
        plugin.cacheManager().invalidateAll();
    }
}
