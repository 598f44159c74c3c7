package com.norsarel.plhidepro.filters;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.cache.CacheManager;
import com.norsarel.plhidepro.config.ConfigManager;
import com.norsarel.plhidepro.util.DebugLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Builds and evaluates the rule chain for each command.
 *
 * <h2>Evaluation order</h2>
 * <ol>
 *   <li>{@code plugins.yml} hide – plugin-based HIDE</li>
 *   <li>{@code plugins.yml} show – plugin-based SHOW</li>
 *   <li>{@code whitelist.yml}    – explicit show list</li>
 *   <li>{@code blacklist.yml}    – explicit hide list</li>
 *   <li>{@code regex.yml}        – compiled patterns (cached per command)</li>
 *   <li>{@code negated rules}    – entries prefixed with {@code !} in blacklist</li>
 *   <li>default                  – {@code filters.default-hide} controls the fallback</li>
 * </ol>
 *
 * <p>The evaluator caches the result of every (player,command) pair so the
 * rule chain is not walked twice for the same input.
 */
public final class FilterEngine {

    private final PLHidePro      plugin;
    private final DebugLogger    debug;
    private final ConfigManager  config;
    private final CacheManager   cache;

    /** Rules are replaced as a whole on reload. */
    private volatile List<FilterRule> rules;
    private volatile boolean          defaultHide;

    public FilterEngine(@NotNull final PLHidePro plugin,
                        @NotNull final DebugLogger debug,
                        @NotNull final ConfigManager config,
                        @NotNull final CacheManager cache) {
        this.plugin = plugin;
        this.debug  = debug;
        this.config = config;
        this.cache  = cache;
        // Until load() runs the chain is empty, so every command falls through to the default,
        // which is SHOW at that point.
        this.rules  = List.of();
    }

    /** Builds the rule chain from the loaded configuration. */
    public void load() {
        final List<FilterRule> built = new ArrayList<>();

        // Order is significant because the first non-null result wins. Plugin HIDE is checked
        // before plugin SHOW, and both are checked before the command lists.
        built.addAll(buildPluginRules());
        // A non-empty whitelist answers every command, either SHOW or HIDE. Later rules therefore
        // run only when whitelist.yml has no entries.
        built.addAll(buildListRules(
                "whitelist", "global-whitelist",
                config.whitelist(), ListFilterRule.Mode.WHITELIST));
        built.addAll(buildListRules(
                "blacklist", "global-blacklist",
                config.blacklist(), ListFilterRule.Mode.BLACKLIST));
        // The regex rule is always added. With no valid patterns it returns null and defers to the
        // next rule.
        built.add(buildRegexRules());
        // When present, the negated rule answers every command. The default-hide fallback is then
        // reached only if no "!" entries exist.
        built.addAll(buildNegatedRules());

        // The new chain is published as one immutable list. An evaluation already iterating the
        // old list finishes on it unaffected.
        this.rules      = List.copyOf(built);
        this.defaultHide = config.main().getBoolean("filters.default-hide", false);
        debug.info("Filter engine loaded: " + built.size() + " rules, default-hide=" + defaultHide);
    }

    // =========================================================================
    // Evaluation
    // =========================================================================

    /**
     * Evaluates the rule chain and returns whether the given command should be hidden.
     *
     * <p>The result is cached in {@link CacheManager} using a (player, command)
     * composite key.
     */
    @NotNull
    public FilterResult evaluate(@NotNull final Player player, @NotNull final String command) {
        // Trimming and lowercasing here means "  Spawn " and "spawn" share one cache entry. Rules
        // also always receive the normalised form.
        final String normalised = command.trim().toLowerCase(Locale.ROOT);
        // A blank command is shown without touching the cache or any rule.
        if (normalised.isEmpty()) return FilterResult.SHOW;

        final StringBuilder sb = new StringBuilder(48);
        // The key is per player because rules receive the player. For example, "<uuid>|spawn".
        sb.append(player.getUniqueId()).append('|').append(normalised);
        final String cacheKey = sb.toString();
        // The cache holds a boolean, and it is mapped back to a result below.
        final boolean hidden = cache.commandFilter(cacheKey,
                () -> evaluateUncached(player, normalised) == FilterResult.HIDE);
        return hidden ? FilterResult.HIDE : FilterResult.SHOW;
    }

    @NotNull
    private FilterResult evaluateUncached(@NotNull final Player player, @NotNull final String command) {
        for (FilterRule rule : rules) {
            try {
                final FilterResult result = rule.evaluate(player, command);
                // Null means the rule has no opinion, so the next rule is consulted.
                if (result == null) continue;
                debug.debug(() -> "Filter " + rule.id() + " => " + result + " for " + command);
                return result;
            } catch (RuntimeException ex) {
                debug.warn("Filter rule " + rule.id() + " threw: " + ex.getMessage());
            }
        }
        return defaultHide ? FilterResult.HIDE : FilterResult.SHOW;
    }

    // =========================================================================
    // Rule builders
    // =========================================================================

    public void reload() {
        load();
    }

    /** Returns the (immutable) ordered rule list. */
    @NotNull
    public List<FilterRule> rules() {
        return rules;
    }

    @NotNull
    private List<FilterRule> buildPluginRules() {
        final FileConfiguration plugins = config.plugins();
        final List<FilterRule> out = new ArrayList<>();

        // Only the top-level keys of the section are used, as plugin names. Their values are
        // ignored, and an empty section adds no rule.
        final ConfigurationSection hide = plugins.getConfigurationSection("hide");
        if (hide != null) {
            final Set<String> names = hide.getKeys(false);
            if (!names.isEmpty()) {
                out.add(new PluginFilterRule("plugin:hide", names, FilterResult.HIDE));
            }
        }
        final ConfigurationSection show = plugins.getConfigurationSection("show");
        if (show != null) {
            final Set<String> names = show.getKeys(false);
            if (!names.isEmpty()) {
                out.add(new PluginFilterRule("plugin:show", names, FilterResult.SHOW));
            }
        }
        return out;
    }

    @NotNull
    private List<FilterRule> buildListRules(@NotNull final String source,
                                            @NotNull final String id,
                                            @NotNull final FileConfiguration file,
                                            @NotNull final ListFilterRule.Mode mode) {
        // A missing or empty "commands" list adds no rule. An empty whitelist therefore does not
        // hide everything.
        final List<String> entries = file.getStringList("commands");
        if (entries.isEmpty()) {
            debug.debug("No entries in " + source + ".yml, skipping rule " + id);
            return List.of();
        }
        return List.of(new ListFilterRule(id, entries, mode, true));
    }

    @NotNull
    private FilterRule buildRegexRules() {
        final FileConfiguration regex = config.regex();
        final List<String> patterns = regex.getStringList("patterns");
        final List<String> invalid = RegexFilterRule.validate(patterns);
        if (!invalid.isEmpty()) {
            debug.warn("Invalid regex patterns skipped: " + invalid);
        }
        // Any on-match value other than SHOW or HIDE makes valueOf throw. load() then aborts
        // before the rule list is replaced, so the previous chain stays active.
        final FilterResult onMatch = FilterResult.valueOf(
                regex.getString("on-match", "HIDE").toUpperCase(Locale.ROOT));
        return new RegexFilterRule("regex", patterns, onMatch, cache);
    }

    /**
     * Negated rules are encoded directly in {@code blacklist.yml} with a leading
     * {@code !} — for example {@code !tip}. They are collected into a
     * {@link ListFilterRule} in whitelist mode under a {@link NegatedFilterRule}
     * wrapper: commands matching a negated entry are hidden, all others shown.
     */
    @NotNull
    private List<FilterRule> buildNegatedRules() {
        final FileConfiguration bl = config.blacklist();
        final List<String> raw = bl.getStringList("commands");
        final List<String> negatives = new ArrayList<>();
        for (String s : raw) {
            // The leading "!" is stripped, so "!tip" matches the command "tip".
            if (s != null && s.startsWith("!")) {
                negatives.add(s.substring(1));
            }
        }
        if (negatives.isEmpty()) return List.of();

        // Whitelist mode yields SHOW for listed commands, and the wrapper inverts that. Listed
        // commands are hidden and all others shown.
        final ListFilterRule inner = new ListFilterRule("negated-inner",
                negatives, ListFilterRule.Mode.WHITELIST, true);
        return List.of(new NegatedFilterRule("negated", inner));
    }
}
