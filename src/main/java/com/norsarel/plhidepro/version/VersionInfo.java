/*
 * Pairs a plugin version string with its platform in a record, built directly or through capture,
 * and renders both as one readable line.
 */
package com.norsarel.plhidepro.version;

import com.norsarel.plhidepro.platform.Platform;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable bundle of plugin version and platform.
 */
public record VersionInfo(
        @NotNull String version,
        @NotNull Platform platform
) {

    /**
     * Adds no checks or conversion beyond the canonical constructor.
     */
    public static @NotNull VersionInfo capture(@NotNull String version,
                                               @NotNull Platform platform) {
        return new VersionInfo(version, platform);
    }

    @Override
    public @NotNull String toString() {
        // The platform appears as its own toString text; version "1.2" gives "PL-Hide-Pro v1.2 on
        // " followed by that text.
        return "PL-Hide-Pro v" + version + " on " + platform;
    }
}
