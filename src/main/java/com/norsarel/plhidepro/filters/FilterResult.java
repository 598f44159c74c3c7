package com.norsarel.plhidepro.filters;

import org.jetbrains.annotations.NotNull;

/**
 * Result of evaluating a command through the filter chain.
 */
public enum FilterResult {

    /** The command is shown. */
    SHOW,

    /** The command is hidden. */
    HIDE;

    public boolean isHidden() {
        return this == HIDE;
    }

    /**
     * Inverse of isHidden(): true gives HIDE, false gives SHOW.
     */
    @NotNull
    public static FilterResult of(final boolean hidden) {
        return hidden ? HIDE : SHOW;
    }
}
