/*
 * Detects once whether the server is Folia, judged by whether the RegionizedServer class can be
 * loaded, and caches that answer for all later calls.
 */
package com.norsarel.plhidepro.platform;

public enum Platform {
    PAPER,
    FOLIA;

    private static volatile Platform detected;

    public static Platform detect() {
        final Platform cached = detected;
        if (cached != null) return cached;

        // Double-checked locking on the volatile field makes the class lookup run only once, even
        // when the first calls arrive at the same time.
        synchronized (Platform.class) {
            if (detected == null) {
                try {
                    Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
                    detected = FOLIA;
                } catch (final ClassNotFoundException ex) {
                    detected = PAPER;
                }
            }
            return detected;
        }
    }

    public static boolean isFolia() {
        return detect() == FOLIA;
    }
}
