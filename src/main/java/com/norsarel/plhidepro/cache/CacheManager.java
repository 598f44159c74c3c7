package com.norsarel.plhidepro.cache;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.shaded.caffeine.cache.Cache;
import com.norsarel.plhidepro.shaded.caffeine.cache.Caffeine;
import com.norsarel.plhidepro.util.DebugLogger;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Top-level cache orchestrator backed by Caffeine.
 *
 * <p>Holds five caches:
 * <ul>
 *   <li>Permission cache: {@code UUID -> (permission -> boolean)}</li>
 *   <li>Effective group cache: {@code UUID -> group id}</li>
 *   <li>Command filter cache: {@code key -> boolean}</li>
 *   <li>Regex cache: {@code pattern -> compiled Pattern}</li>
 *   <li>Tree cache: {@code UUID -> FilteredTreeEntry}</li>
 * </ul>
 */
public final class CacheManager {

    private final PLHidePro plugin;
    private final DebugLogger debug;

    private final Cache<UUID, Map<String, Boolean>> permissionCache;
    private final Cache<UUID, String> effectiveGroupCache;
    private final Cache<String, Boolean> commandFilterCache;
    private final Cache<String, Pattern> regexCache;
    private final Cache<UUID, FilteredTreeEntry> treeCache;

    private final AtomicLong permissionHits = new AtomicLong();
    private final AtomicLong permissionMisses = new AtomicLong();
    private final AtomicLong filterHits = new AtomicLong();
    private final AtomicLong filterMisses = new AtomicLong();
    private final AtomicLong treeHits = new AtomicLong();
    private final AtomicLong treeMisses = new AtomicLong();

    public CacheManager(final @NotNull PLHidePro plugin, final @NotNull DebugLogger debug) {
        this.plugin = plugin;
        this.debug = debug;

        // Expiry applies to each player's map as a whole; adding a node to the inner map is not a
        // write. Every cached node for a player therefore expires 5 minutes after that map was
        // created. At most 2000 players are held.
        this.permissionCache = Caffeine.newBuilder()
                .expireAfterWrite(Duration.ofMinutes(5))
                .maximumSize(2000L)
                .recordStats()
                .build();

        this.effectiveGroupCache = Caffeine.newBuilder()
                .expireAfterWrite(Duration.ofMinutes(5))
                .maximumSize(2000L)
                .build();

        // The 2-minute expiry bounds how long a decision survives without explicit invalidation.
        // The 50000 cap counts keys, not players.
        this.commandFilterCache = Caffeine.newBuilder()
                .expireAfterWrite(Duration.ofMinutes(2))
                .maximumSize(50000L)
                .build();

        // No expiry: a compiled pattern depends only on its text. Entries leave only by size
        // eviction; neither invalidate method touches this cache.
        this.regexCache = Caffeine.newBuilder()
                .maximumSize(5000L)
                .build();

        this.treeCache = Caffeine.newBuilder()
                .expireAfterWrite(Duration.ofMinutes(10))
                .maximumSize(2000L)
                .build();
    }

    // ---- Permission cache ----

    /**
     * Looks up or computes a cached permission check.
     *
     * @param player the target player
     * @param permission the permission node
     * @param loader called on cache miss
     */
    public boolean permission(
            final @NotNull Player player,
            final @NotNull String permission,
            final @NotNull Function<Player, Boolean> loader
    ) {
        UUID uuid = player.getUniqueId();
        // Caffeine creates the inner map atomically per player, and ConcurrentHashMap lets several
        // threads add nodes to it.
        Map<String, Boolean> map = permissionCache.get(uuid, k -> new ConcurrentHashMap<>());
        Boolean cached = map.get(permission);
        if (cached != null) {
            permissionHits.incrementAndGet();
            return cached;
        }
        permissionMisses.incrementAndGet();
        // Concurrent misses for the same node may each run the loader, and the last put wins. The
        // loader must not return null, since unboxing would throw.
        boolean result = loader.apply(player);
        map.put(permission, result);
        return result;
    }

    // ---- Effective group cache ----

    /** Returns the cached effective group id for a player, or null on miss. */
    public @Nullable String effectiveGroup(final @NotNull UUID uuid) {
        return effectiveGroupCache.getIfPresent(uuid);
    }

    public void putEffectiveGroup(final @NotNull UUID uuid, final @NotNull String groupId) {
        effectiveGroupCache.put(uuid, groupId);
    }

    // ---- Command filter cache ----

    /** Cached filter result for a key; the loader is called on a miss. */
    public boolean commandFilter(
            final @NotNull String key,
            final @NotNull Supplier<Boolean> loader
    ) {
        Boolean cached = commandFilterCache.getIfPresent(key);
        if (cached != null) {
            filterHits.incrementAndGet();
            return cached;
        }
        filterMisses.incrementAndGet();
        // The supplier must not return null, since unboxing would throw.
        boolean result = loader.get();
        // invalidate(Player) removes only keys that start with the player's UUID followed by "|".
        // A per-player key must use that prefix to be cleared with the player.
        commandFilterCache.put(key, result);
        return result;
    }

    // ---- Regex cache ----

    public @Nullable Pattern regex(
            final @NotNull String pattern,
            final @NotNull Function<String, Pattern> compiler
    ) {
        // Computed atomically per pattern. If the compiler returns null, nothing is cached and
        // null is returned; if it throws, nothing is cached.
        return regexCache.get(pattern, compiler);
    }

    // ---- Tree cache (per-player filtered Brigadier root) ----

    public @Nullable FilteredTreeEntry tree(final @NotNull UUID uuid) {
        // Any present entry counts as a hit, including one the caller later discards as an older
        // generation.
        FilteredTreeEntry entry = treeCache.getIfPresent(uuid);
        if (entry != null) {
            treeHits.incrementAndGet();
        } else {
            treeMisses.incrementAndGet();
        }
        return entry;
    }

    public void putTree(final @NotNull UUID uuid, final @NotNull FilteredTreeEntry entry) {
        treeCache.put(uuid, entry);
    }

    // ---- Invalidation ----

    /** Invalidate everything for a single player. */
    public void invalidate(final @NotNull Player player) {
        UUID uuid = player.getUniqueId();
        permissionCache.invalidate(uuid);
        effectiveGroupCache.invalidate(uuid);
        treeCache.invalidate(uuid);
        // Command filter cache is keyed by string; we have to scan keys.
        commandFilterCache.asMap().keySet().removeIf(k -> k.startsWith(uuid.toString() + "|"));
    }

    /** Invalidate all caches globally. */
    public void invalidateAll() {
        // regexCache is deliberately left intact.
        permissionCache.invalidateAll();
        effectiveGroupCache.invalidateAll();
        commandFilterCache.invalidateAll();
        treeCache.invalidateAll();
        debug.debug("All caches invalidated");
    }

    /** Clears all caches and runs pending maintenance. */
    public void shutdown() {
        // Caffeine caches have no explicit shutdown - clearing plus cleanup is sufficient.
        invalidateAll();
        // cleanUp runs Caffeine's pending eviction and expiry work now rather than on a later
        // access.
        permissionCache.cleanUp();
        commandFilterCache.cleanUp();
        treeCache.cleanUp();
    }

    /** Returns a diagnostic stats string. */
    public @NotNull String statsString() {
        // Hit and miss counters are never reset, not even by invalidateAll. Sizes are Caffeine
        // estimates and may include entries awaiting eviction.
        return String.format(
                "perm[h=%d/m=%d] filter[h=%d/m=%d] tree[h=%d/m=%d] sizes[perm=%d eff=%d cmd=%d tree=%d]",
                permissionHits.get(), permissionMisses.get(),
                filterHits.get(), filterMisses.get(),
                treeHits.get(), treeMisses.get(),
                permissionCache.estimatedSize(), effectiveGroupCache.estimatedSize(),
                commandFilterCache.estimatedSize(), treeCache.estimatedSize()
        );
    }
}
