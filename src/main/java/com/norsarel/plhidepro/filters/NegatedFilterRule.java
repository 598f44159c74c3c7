package com.norsarel.plhidepro.filters;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps another rule and inverts its result.
 *
 * <p>If the delegate would return {@code HIDE} the negation returns {@code SHOW},
 * and vice-versa. A {@code null} result from the delegate is passed through.
 */
public final class NegatedFilterRule implements FilterRule {

    private final String id;
    private final FilterRule delegate;

    public NegatedFilterRule(@NotNull final String id, @NotNull final FilterRule delegate) {
        this.id = id;
        this.delegate = delegate;
    }

    @Override
    @NotNull
    public String id() {
        return id;
    }

    @Override
    @Nullable
    public FilterResult evaluate(@NotNull final Player player, @NotNull final String command) {
        // A null from the delegate stays null, so the negation also has no opinion. Only SHOW and
        // HIDE are swapped.
        final FilterResult inner = delegate.evaluate(player, command);
        if (inner == null) return null;
        return inner == FilterResult.SHOW ? FilterResult.HIDE : FilterResult.SHOW;
    }

    @NotNull
    public FilterRule delegate() {
        return delegate;
    }
}
