package com.norsarel.plhidepro.filters;

import com.norsarel.plhidepro.cache.CacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Matches commands against compiled regular expressions.
 *
 * <p>All patterns are pre-compiled at construction time so per-command
 * evaluation is purely a {@link Pattern#matcher(CharSequence)} call. Combined
 * with the regex-result cache, repeated identical commands cost a hash lookup.
 */
public final class RegexFilterRule implements FilterRule {

    private final String id;
    private final List<Pattern> patterns;
    private final FilterResult onMatch;
    private final CacheManager cache;

    public RegexFilterRule(@NotNull final String id,
                           @NotNull final List<String> patternStrings,
                           @NotNull final FilterResult onMatch,
                           @NotNull final CacheManager cache) {
        this.id = id;
        this.onMatch = onMatch;
        this.cache = cache;
        this.patterns = compile(patternStrings);
    }

    private static List<Pattern> compile(@NotNull final List<String> patternStrings) {
        final List<Pattern> out = new ArrayList<>(patternStrings.size());
        for (String s : patternStrings) {
            // Null and blank strings are skipped here, matching validate(), so they are neither
            // compiled nor reported.
            if (s == null || s.isBlank()) continue;
            try {
                // Invalid patterns are left out, so the rule runs with the remaining valid ones.
                out.add(Pattern.compile(s));
            } catch (PatternSyntaxException ignored) {
                // Invalid patterns are reported by the engine during config load.
            }
        }
        return List.copyOf(out);
    }

    @Override
    @NotNull
    public String id() {
        return id;
    }

    @Override
    public FilterResult evaluate(@NotNull final Player player, @NotNull final String command) {
        for (Pattern p : patterns) {
            // The "regex|" prefix keeps these keys apart from the engine's "<uuid>|command" keys
            // in the same cache. For example, "regex|^ban|ban steve".
            final String key = "regex|" + p.pattern() + "|" + command;
            final boolean matched = cachedMatch(key, p, command);
            // Patterns are tried in configured order, and the first match returns onMatch.
            if (matched) {
                return onMatch;
            }
        }
        return null;
    }

    private boolean cachedMatch(@NotNull final String key,
                                @NotNull final Pattern p,
                                @NotNull final String command) {
        // find() matches anywhere in the command unless the pattern is anchored. For example,
        // "ban" also matches "unban".
        return cache.commandFilter(key, () -> p.matcher(command).find());
    }

    @NotNull
    public List<Pattern> patterns() {
        return patterns;
    }

    /**
     * Compiles the given pattern, or returns {@code null} if it is not a
     * valid regular expression.
     */
    @Nullable
    public static Pattern tryCompile(@NotNull final String pattern) {
        try {
            return Pattern.compile(pattern);
        } catch (PatternSyntaxException ex) {
            return null;
        }
    }

    /**
     * Validates a list of raw pattern strings and returns the non-blank ones
     * that fail to compile.
     */
    @NotNull
    public static List<String> validate(@NotNull final List<String> patterns) {
        final List<String> invalid = new ArrayList<>();
        for (String p : patterns) {
            // A null entry is treated as blank and skipped rather than reported.
            if (Objects.requireNonNullElse(p, "").isBlank()) continue;
            if (tryCompile(p) == null) {
                invalid.add(p);
            }
        }
        return invalid;
    }
}
