/*
 * Picks the scheduler adapter for the running server: the Folia adapter when Platform detects
 * Folia, otherwise the Paper one.
 */
package com.norsarel.plhidepro.platform;

public final class SchedulerAdapterFactory {

    private SchedulerAdapterFactory() {
        throw new AssertionError("Utility class - do not instantiate");
    }

    public static SchedulerAdapter create() {
        if (Platform.isFolia()) {
            return new FoliaSchedulerAdapter();
        }
        return new PaperSchedulerAdapter();
    }
}
