package com.norsarel.plhidepro.brigadier;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.cache.CacheManager;
import com.norsarel.plhidepro.cache.FilteredTreeEntry;
import com.norsarel.plhidepro.filters.FilterEngine;
import com.norsarel.plhidepro.filters.FilterResult;
import com.norsarel.plhidepro.groups.GroupManager;
import com.norsarel.plhidepro.permissions.PermissionResolver;
import com.norsarel.plhidepro.util.DebugLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Per-player filtered view of the Brigadier command tree.
 *
 * <p><strong>Caching.</strong> Allowed-command sets are cached per-player as a
 * {@link FilteredTreeEntry} in the {@link CacheManager}. Each cached set is
 * tagged with a generation counter; an entry from an older generation is
 * treated as stale and recomputed.
 */
public final class BrigadierTreeFilter {

    private final PLHidePro plugin;
    private final DebugLogger debug;
    private final FilterEngine filterEngine;
    private final GroupManager groupManager;
    private final PermissionResolver permissionResolver;
    private final CacheManager cache;

    /** Bumped whenever any state that could change the allowed set changes. */
    private final AtomicLong generation = new AtomicLong();

    public BrigadierTreeFilter(
            final @NotNull PLHidePro plugin,
            final @NotNull DebugLogger debug,
            final @NotNull FilterEngine filterEngine,
            final @NotNull GroupManager groupManager,
            final @NotNull PermissionResolver permissionResolver,
            final @NotNull CacheManager cache
    ) {
        this.plugin = plugin;
        this.debug = debug;
        this.filterEngine = filterEngine;
        this.groupManager = groupManager;
        this.permissionResolver = permissionResolver;
        this.cache = cache;
    }

    /** Bumps the generation counter and invalidates all caches. */
    public void bumpGeneration() {
        // Incrementing before clearing means an entry tagged with the old generation and written
        // after the clear is still rejected as stale by computeAllowedCommands.
        generation.incrementAndGet();
        cache.invalidateAll();
    }

    /** @return current generation counter (for diagnostics). */
    public long generation() {
        return generation.get();
    }

    /**
     * Returns the set of top-level command names the player is allowed to see /
     * run. Computed at first access per-player, then cached.
     *
     * @param player the target player
     * @param rootSnapshot the command-tree root to filter
     * @return mutable allowed set
     */
    @NotNull
    public Set<String> computeAllowedCommands(
            final @NotNull Player player,
            final @NotNull RootCommandNode<?> rootSnapshot
    ) {
        // Bypass players skip the cache entirely. Their set is rebuilt from rootSnapshot on every
        // call, and nothing is stored for them.
        if (permissionResolver.hasBypass(player)) {
            // Bypass: skip the filtering pass - everything is allowed.
            Set<String> all = new HashSet<>();
            for (CommandNode<?> child : rootSnapshot.getChildren()) {
                all.add(child.getName());
            }
            return all;
        }

        UUID uuid = player.getUniqueId();
        // Read once, before the set is computed: a bump during the computation leaves the stored
        // entry tagged with the old generation, so it is rejected as stale.
        long gen = generation.get();
        // The cache is keyed by player only, not by rootSnapshot. A changed root reaches a cached
        // player only after bumpGeneration, invalidation or expiry.
        FilteredTreeEntry cached = cache.tree(uuid);
        // An entry from an earlier generation is ignored here, although CacheManager.tree already
        // counted it as a hit.
        if (cached != null && cached.generation() == gen) {
            // Copied because the cached list is immutable and callers receive a mutable set.
            return new HashSet<>(cached.rootNodes());
        }

        // Miss - compute the filtered top-level set.
        Set<String> allowed = new HashSet<>();
        for (CommandNode<?> child : rootSnapshot.getChildren()) {
            String name = child.getName();
            if (isAllowed(player, name)) {
                allowed.add(name);
            }
        }

        // FilteredTreeEntry takes its own immutable copy, so later changes to the returned set
        // never reach the cache.
        cache.putTree(uuid, new FilteredTreeEntry(gen, new ArrayList<>(allowed)));
        debug.debug(() -> "Computed tree for " + player.getName() + ": " + allowed.size() + " commands");
        return allowed;
    }

    /**
     * Returns {@code true} if the top-level command name is allowed for the player.
     * Group filters take precedence; rule-based evaluation is the fallback.
     */
    public boolean isAllowed(
            final @NotNull Player player,
            final @NotNull String name
    ) {
        // Group filters override rules.
        String lower = name.toLowerCase(Locale.ROOT);
        // The name was lowercased with Locale.ROOT, so the server locale cannot alter letters such
        // as the Turkish dotted i. A non-null group result decides alone: only HIDE denies, and
        // any other group result allows the command without consulting the rules.
        var groupResult = groupManager.evaluateGroup(player, lower);
        if (groupResult != null) return groupResult != FilterResult.HIDE;

        // Reached only when no group result exists; again only HIDE denies.
        FilterResult result = filterEngine.evaluate(player, lower);
        return result != FilterResult.HIDE;
    }

    /**
     * Applies per-player filtering to a list of raw command names, checking
     * each name with {@link #isAllowed(Player, String)}.
     *
     * @param player the player
     * @param all the unfiltered candidate list
     * @return a new list containing only allowed entries
     */
    @NotNull
    public List<String> filterCommandNames(
            final @NotNull Player player,
            final @NotNull Collection<String> all
    ) {
        // Not cached. Input order and duplicates are kept, and lowercasing happens inside
        // isAllowed.
        List<String> out = new ArrayList<>(all.size());
        for (String name : all) {
            if (isAllowed(player, name)) out.add(name);
        }
        return out;
    }
}
