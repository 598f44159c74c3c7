/*
 * Loads group definitions from the groups section of the groups configuration into a
 * case-insensitive map, then turns a player's permissions into one effective group used to filter
 * commands. load fills the map and picks the default group. resolveEffectiveGroup gathers the
 * player's matching groups, expands their parents depth-first, sorts them by ascending priority
 * and folds them with merge, and evaluateGroup applies the result to a command. Resolved group ids
 * are cached per player in CacheManager, which load clears so no entry outlives the definitions it
 * came from.
 */
package com.norsarel.plhidepro.groups;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.api.events.GroupResolvedEvent;
import com.norsarel.plhidepro.cache.CacheManager;
import com.norsarel.plhidepro.config.ConfigManager;
import com.norsarel.plhidepro.filters.FilterResult;
import com.norsarel.plhidepro.util.DebugLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages groups, evaluates group-based filter rules, and resolves the
 * effective group for a player.
 * <p>
 * Group resolution:
 * 1. Groups the player has permission for (or the default group if none)
 * 2. Parents of those groups are added
 * 3. All collected groups are merged in ascending priority order
 */
public final class GroupManager {

    private final PLHidePro plugin;
    private final DebugLogger debug;
    private final ConfigManager config;
    private final CacheManager cache;

    /**
     * Keys are group ids lowercased with Locale.ROOT, so byId and parent lookups ignore case. It
     * is a concurrent map because resolution can run off the main thread while load rewrites it.
     */
    private final Map<String, Group> groupsById = new ConcurrentHashMap<>();
    /**
     * Volatile so a default chosen by load is seen by resolution on other threads; it is null when
     * no group sets default to true.
     */
    private volatile Group defaultGroup;

    public GroupManager(@NotNull final PLHidePro plugin,
                        @NotNull final DebugLogger debug,
                        @NotNull final ConfigManager config,
                        @NotNull final CacheManager cache) {
        this.plugin = plugin;
        this.debug = debug;
        this.config = config;
        this.cache = cache;
    }

    public void load() {
        // Resetting first means a reload drops groups removed from the file; with no groups
        // section the manager is left with no groups and no default.
        groupsById.clear();
        defaultGroup = null;

        FileConfiguration file = config.groups();
        ConfigurationSection root = file.getConfigurationSection("groups");
        if (root == null) {
            debug.warn("groups.yml is missing the 'groups' section; no groups loaded");
            return;
        }

        // getKeys(false) lists only the direct children, one per group id; entries that are not
        // sections are skipped.
        for (String id : root.getKeys(false)) {
            ConfigurationSection gs = root.getConfigurationSection(id);
            if (gs == null) {
                continue;
            }
            Group group = parseGroup(id, gs);
            if (group == null) {
                continue;
            }
            // Two ids that differ only in case share a key, so the one read later replaces the
            // earlier.
            groupsById.put(id.toLowerCase(Locale.ROOT), group);
            if (group.isDefaultGroup()) {
                // When several groups declare default, the last one read wins, after a warning.
                if (defaultGroup != null) {
                    debug.warn("Multiple default groups declared; using " + group.id());
                }
                defaultGroup = group;
            }
        }

        // Warn about inheritance cycles
        for (Group g : groupsById.values()) {
            // Each check starts with a fresh visiting set. The result only feeds a warning;
            // collectWithParents still ends on a cycle because it tracks visited ids.
            if (hasCycle(g, new HashSet<>())) {
                debug.warn("Group " + g.id() + " has an inheritance cycle; parents will be ignored");
            }
        }

        // Cached effective-group ids came from the previous definitions, so every player's entry
        // is dropped.
        cache.invalidateAll();
        debug.info("Loaded " + groupsById.size() + " groups; default="
                + (defaultGroup != null ? defaultGroup.id() : "<none>"));
    }

    public void reload() {
        load();
    }

    @NotNull
    public Collection<Group> all() {
        // Read-only view over the live map values, so it reflects later loads.
        return Collections.unmodifiableCollection(groupsById.values());
    }

    @Nullable
    public Group byId(@NotNull final String id) {
        // Folding case here lets ids from config, such as parent lists, match regardless of how
        // they were written.
        return groupsById.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Return the group(s) a player currently matches. Includes the default
     * group only if no other group matches.
     */
    @NotNull
    public List<Group> matchingGroups(@NotNull final Player player) {
        // The default group is skipped in the loop so it only applies as a fallback; a player
        // holding no group permission gets just the default.
        List<Group> matched = new ArrayList<>();
        for (Group g : groupsById.values()) {
            if (g == defaultGroup) continue;
            if (player.hasPermission(g.permission())) {
                matched.add(g);
            }
        }
        if (matched.isEmpty() && defaultGroup != null) {
            matched.add(defaultGroup);
        }
        // Sort by priority descending so the highest-priority group is first
        matched.sort(Comparator.comparingInt(Group::priority).reversed());
        return matched;
    }

    @Nullable
    public Group resolveEffectiveGroup(@NotNull final Player player) {
        UUID uuid = player.getUniqueId();
        String cachedId = cache.effectiveGroup(uuid);
        if (cachedId != null && cachedId.equals("<none>")) {
            return null;
        }
        if (cachedId != null) {
            // A cached id that byId cannot find, such as a synthetic merged id, falls through to
            // full resolution below.
            Group cached = byId(cachedId);
            if (cached != null) {
                return cached;
            }
        }

        List<Group> matched = matchingGroups(player);
        if (matched.isEmpty()) {
            cache.putEffectiveGroup(uuid, "<none>");
            return null;
        }

        // Walk parents and merge
        Set<String> visited = new HashSet<>();
        // visited is shared across all matched groups, so a parent reached from two groups is
        // added once.
        List<Group> expanded = new ArrayList<>();
        for (Group g : matched) {
            collectWithParents(g, visited, expanded);
        }
        // Stable order by priority ascending so higher priority wins later merges
        expanded.sort(Comparator.comparingInt(Group::priority));
        // Ties in priority keep the parent-before-child order from collectWithParents, because
        // List.sort is stable.
        Group merged = merge(expanded);

        cache.putEffectiveGroup(uuid, merged.id());
        // GroupResolvedEvent is called directly on the main thread; from any other thread the call
        // is handed to the plugin's scheduler.
        if (Bukkit.isPrimaryThread()) {
            Bukkit.getPluginManager().callEvent(new GroupResolvedEvent(player, merged));
        } else {
            plugin.scheduler().executeGlobal(plugin, () -> Bukkit.getPluginManager()
                    .callEvent(new GroupResolvedEvent(player, merged)));
        }
        return merged;
    }

    @Nullable
    public FilterResult evaluateGroup(@NotNull final Player player,
                                      @NotNull final String command) {
        // A null from either step means no group rule applies and the caller falls through to its
        // next layer. The command is compared as given against lowercased lists.
        Group effective = resolveEffectiveGroup(player);
        if (effective == null) {
            return null;
        }
        return effective.evaluate(command);
    }

    // -----------------------------------------------------------------
    // Internals
    // -----------------------------------------------------------------

    @Nullable
    private Group parseGroup(@NotNull final String id, @NotNull final ConfigurationSection gs) {
        // Missing keys fall back: permission to plhide.group. followed by the id as written,
        // priority 0, not default; missing lists come back empty.
        String permission = gs.getString("permission", "plhide.group." + id);
        int priority = gs.getInt("priority", 0);
        boolean isDefault = gs.getBoolean("default", false);
        // Parent ids keep their case here because byId folds case at lookup.
        List<String> parents = gs.getStringList("parents");
        // Command and plugin names are lowercased with blanks dropped, while hide-patterns stay
        // verbatim because they are regular expressions matched with String.matches.
        List<String> hidden = lower(gs.getStringList("hide-commands"));
        List<String> shown = lower(gs.getStringList("show-commands"));
        List<String> hiddenPlugins = lower(gs.getStringList("hide-plugins"));
        List<String> shownPlugins = lower(gs.getStringList("show-plugins"));
        List<String> hiddenPatterns = gs.getStringList("hide-patterns");

        return new Group(id, permission, priority,
                new HashSet<>(parents), hidden, shown,
                hiddenPlugins, shownPlugins, hiddenPatterns,
                isDefault);
    }

    @NotNull
    private static List<String> lower(@NotNull final List<String> in) {
        // Null and blank entries are dropped; for example ["Gamemode", " "] becomes ["gamemode"].
        List<String> out = new ArrayList<>(in.size());
        for (String s : in) {
            if (s != null && !s.isBlank()) {
                out.add(s.toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    /**
     * Depth-first search where visiting holds the current path, and an id met twice on one path is
     * a cycle. Removing the id on return means a diamond, where A has parents B and C that both
     * inherit D, is not reported. Unknown parent ids are ignored.
     */
    private boolean hasCycle(@NotNull final Group g, @NotNull final Set<String> visiting) {
        if (!visiting.add(g.id())) {
            return true;
        }
        for (String p : g.parentIds()) {
            Group parent = byId(p);
            if (parent != null && hasCycle(parent, visiting)) {
                return true;
            }
        }
        visiting.remove(g.id());
        return false;
    }

    private void collectWithParents(@NotNull final Group g,
                                    @NotNull final Set<String> visited,
                                    @NotNull final List<Group> out) {
        // Post-order walk: parents are appended before the group itself, and an id already in
        // visited stops the walk, which also ends any cycle.
        if (!visited.add(g.id())) {
            return;
        }
        for (String p : g.parentIds()) {
            Group parent = byId(p);
            if (parent != null) {
                collectWithParents(parent, visited, out);
            }
        }
        out.add(g);
    }

    @NotNull
    private Group merge(@NotNull final List<Group> groups) {
        // A single group keeps its own id, which byId can find on the next cached lookup.
        if (groups.size() == 1) {
            return groups.get(0);
        }
        // Build a synthetic merged group from all matched groups
        Set<String> parentIds = new HashSet<>();
        List<String> hiddenCommands = new ArrayList<>();
        List<String> shownCommands = new ArrayList<>();
        List<String> hiddenPlugins = new ArrayList<>();
        List<String> shownPlugins = new ArrayList<>();
        List<String> hiddenPatterns = new ArrayList<>();
        // The merged group carries a placeholder permission and is never the default. Priority
        // becomes the highest input but not below 0, so inputs of -5 and -2 give 0.
        String permission = "plhide.merged";
        int priority = 0;
        boolean isDefault = false;

        for (Group g : groups) {
            // Later groups override conflicting entries from earlier ones
            hiddenCommands.removeAll(g.shownCommands());
            shownCommands.removeAll(g.hiddenCommands());
            // Worked example: A (priority 1) hides gm and B (priority 5) shows gm. After A, hidden
            // is [gm]; after B, gm is removed from hidden and added to shown, so the merged group
            // shows gm. An entry repeated across groups can appear more than once.
            hiddenCommands.addAll(g.hiddenCommands());
            shownCommands.addAll(g.shownCommands());

            hiddenPlugins.removeAll(g.shownPlugins());
            shownPlugins.removeAll(g.hiddenPlugins());
            hiddenPlugins.addAll(g.hiddenPlugins());
            shownPlugins.addAll(g.shownPlugins());

            // Patterns only accumulate, so no later group cancels an earlier pattern, though a
            // shown command still wins in evaluate because shown is checked first.
            hiddenPatterns.addAll(g.hiddenPatterns());
            priority = Math.max(priority, g.priority());
        }

        // The id lists the inputs in merge order, for example merged:default+vip. At least two
        // groups reach this point, so orElse is not used.
        String mergedId = "merged:" + groups.stream().map(Group::id).reduce((a, b) -> a + "+" + b).orElse("none");
        return new Group(mergedId, permission, priority,
                parentIds, hiddenCommands, shownCommands,
                hiddenPlugins, shownPlugins, hiddenPatterns,
                isDefault);
    }
}
