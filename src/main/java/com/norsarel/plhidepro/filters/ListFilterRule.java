package com.norsarel.plhidepro.filters;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Simple set-membership rule backed by a hash set for {@code O(1)} lookups.
 *
 * <p>If {@link Mode#WHITELIST} is used, the command is shown ONLY if it
 * appears in the whitelist. Otherwise it is hidden. If {@link Mode#BLACKLIST}
 * is used, the command is hidden when it appears in the blacklist; the rule
 * returns {@code null} otherwise so the next rule decides.
 */
public final class ListFilterRule implements FilterRule {

    public enum Mode { WHITELIST, BLACKLIST }

    private final String id;
    private final Set<String> entries;
    private final Mode mode;
    private final boolean caseInsensitive;

    public ListFilterRule(@NotNull final String id,
                          @NotNull final Collection<String> entries,
                          @NotNull final Mode mode,
                          final boolean caseInsensitive) {
        this.id = id;
        this.mode = mode;
        this.caseInsensitive = caseInsensitive;
        this.entries = normalize(entries);
    }

    private Set<String> normalize(@NotNull final Collection<String> entries) {
        // Null and blank entries are dropped. The rest are trimmed and, when case-insensitive,
        // lowercased to match the lookup in evaluate().
        final Set<String> out = new HashSet<>(entries.size() * 2);
        for (String e : entries) {
            if (e == null) continue;
            String s = e.trim();
            if (s.isEmpty()) continue;
            out.add(caseInsensitive ? s.toLowerCase(Locale.ROOT) : s);
        }
        return Collections.unmodifiableSet(out);
    }

    @Override
    @NotNull
    public String id() {
        return id;
    }

    @Override
    public FilterResult evaluate(@NotNull final Player player, @NotNull final String command) {
        // Matching is on the whole string, so entry "spawn" does not match "spawn home". The
        // command is not trimmed here.
        final String key = caseInsensitive ? command.toLowerCase(Locale.ROOT) : command;
        final boolean contains = entries.contains(key);
        // Whitelist mode never returns null, so no rule after it is consulted.
        if (mode == Mode.WHITELIST) {
            return contains ? FilterResult.SHOW : FilterResult.HIDE;
        }
        // Blacklist mode defers on a miss rather than showing the command.
        return contains ? FilterResult.HIDE : null;
    }

    @NotNull
    public Set<String> entries() {
        return entries;
    }

    @NotNull
    public Mode mode() {
        return mode;
    }
}
