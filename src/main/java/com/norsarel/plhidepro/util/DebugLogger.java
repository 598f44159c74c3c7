/*
 * Routes messages to the plugin's java.util.logging logger. Info, warnings and errors always
 * print. The three debug overloads print at INFO with a [DEBUG] prefix, but only while the atomic
 * enabled flag is set, and setEnabled can flip that flag from any thread. The supplier and varargs
 * forms let callers skip building the text when debug is off. Errors with a cause print the cause
 * and each stack frame as separate severe lines.
 */
package com.norsarel.plhidepro.util;

import com.norsarel.plhidepro.PLHidePro;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thin debug-logging wrapper around the plugin's logger with a runtime
 * toggle. Formatted debug messages fall back to appending the arguments
 * when {@code String.format} fails.
 */
public final class DebugLogger {

    private final PLHidePro plugin;
    /**
     * Atomic, so a toggle made on one thread is seen by logging calls on other threads.
     */
    private final AtomicBoolean enabled;
    private final int level;

    public DebugLogger(@NotNull final PLHidePro plugin, final boolean enabled) {
        this(plugin, enabled, 1);
    }

    public DebugLogger(@NotNull final PLHidePro plugin, final boolean enabled, final int level) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.enabled = new AtomicBoolean(enabled);
        this.level = level;
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public void setEnabled(final boolean enabled) {
        this.enabled.set(enabled);
    }

    public void debug(@NotNull final String message) {
        if (!enabled.get()) {
            return;
        }
        plugin.getLogger().info("[DEBUG] " + message);
    }

    public void debug(@NotNull final Supplier<String> supplier) {
        if (!enabled.get()) {
            return;
        }
        // The supplier is only invoked after the flag check, so costly messages are never built
        // while debug is disabled.
        plugin.getLogger().info("[DEBUG] " + supplier.get());
    }

    public void debug(@NotNull final String message, @Nullable final Object... args) {
        if (!enabled.get()) {
            return;
        }
        plugin.getLogger().info("[DEBUG] " + format(message, args));
    }

    public void info(@NotNull final String message) {
        plugin.getLogger().info(message);
    }

    public void warn(@NotNull final String message) {
        plugin.getLogger().warning(message);
    }

    public void warn(@NotNull final String message, @Nullable final Throwable cause) {
        plugin.getLogger().warning(message);
        if (cause != null) {
            plugin.getLogger().warning(cause.toString());
        }
    }

    public void error(@NotNull final String message) {
        plugin.getLogger().severe(message);
    }

    public void error(@NotNull final String message, @Nullable final Throwable cause) {
        plugin.getLogger().severe(message);
        if (cause != null) {
            plugin.getLogger().severe(cause.toString());
            for (final StackTraceElement s : cause.getStackTrace()) {
                // Frames go out one per line with a tab and "at", in the layout of a printed stack
                // trace.
                plugin.getLogger().severe("\tat " + s);
            }
        }
    }

    private static String format(@NotNull final String message, @Nullable final Object... args) {
        // No args, or a null array, returns the message untouched, so a literal '%' in it is never
        // read as a format code.
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (final RuntimeException ex) {
            // fall back: append args in brackets
            StringBuilder sb = new StringBuilder(message);
            // A bad pattern or a mismatched argument throws; for example, "x=%d" with "a" falls
            // back to "x=%d [a]".
            for (final Object a : args) {
                sb.append(" [").append(a).append("]");
            }
            return sb.toString();
        }
    }
}
