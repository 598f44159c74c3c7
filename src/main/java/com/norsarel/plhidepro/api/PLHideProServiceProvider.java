package com.norsarel.plhidepro.api;

import org.jetbrains.annotations.Nullable;

/**
 * Static service locator for external integrations. {@code get()} returns
 * {@code null} while no API instance is registered.
 */
public final class PLHideProServiceProvider {

    /**
     * Volatile, so a register or unregister on one thread is seen by get() on any other thread
     * without locking.
     */
    private static volatile PLHideProAPI instance;

    private PLHideProServiceProvider() {
        throw new AssertionError("Utility class - do not instantiate");
    }

    /** @return the API instance, or null if none is registered. */
    public static @Nullable PLHideProAPI get() {
        return instance;
    }

    /** Registers the API instance. */
    public static void register(final PLHideProAPI api) {
        // There is no null check, so registering null has the same effect as unregister. A later
        // register replaces the earlier instance.
        instance = api;
    }

    /** Clears the API instance. */
    public static void unregister() {
        instance = null;
    }
}
