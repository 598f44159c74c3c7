package com.norsarel.plhidepro.filters;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * A filter rule decides whether a given command should be hidden.
 *
 * <p>Rules are evaluated in registration order. The first rule that returns a
 * non-null {@link FilterResult} wins, otherwise the next rule is consulted.
 */
public interface FilterRule {

    /** Identifier of the rule, used in log output. */
    @NotNull
    String id();

    /**
     * Evaluates the rule and returns either {@code HIDE}, {@code SHOW} or
     * {@code null} (= "no opinion, defer to next rule").
     *
     * @param player the player whose command is being filtered
     * @param command the command to evaluate
     * @return a {@link FilterResult} or {@code null} if the rule does not apply
     */
    FilterResult evaluate(@NotNull Player player, @NotNull String command);
}
