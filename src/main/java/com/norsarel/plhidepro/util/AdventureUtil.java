/*
 * Turns config strings into Adventure components. Numbered placeholders {1}, {2} and so on are
 * filled first, then the text is read as MiniMessage if it holds any '<', or as legacy '&' colour
 * codes otherwise. plain() turns a component back into bare text.
 */
package com.norsarel.plhidepro.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.jetbrains.annotations.NotNull;

/**
 * Adventure / MiniMessage helpers.
 */
public final class AdventureUtil {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.legacyAmpersand();

    private AdventureUtil() {
        // Thrown so that even reflective construction fails.
        throw new AssertionError("Utility class - do not instantiate");
    }

    @NotNull
    public static Component parse(@NotNull final String input) {
        // Any tag bracket means MiniMessage; otherwise treat as legacy '&' codes.
        if (input.indexOf('<') >= 0) {
            return MINI.deserialize(input);
        }
        return LEGACY.deserialize(input);
    }

    @NotNull
    public static Component parse(@NotNull final String input,
                                  @NotNull final String... args) {
        String out = input;
        for (int i = 0; i < args.length; i++) {
            // Example: parse("Plugins ({1}): {2}", "3", "a, b") gives "Plugins (3): a, b"; a
            // placeholder with no matching argument stays literal.
            out = out.replace("{" + (i + 1) + "}", args[i]);
        }
        return parse(out);
    }

    @NotNull
    public static String plain(@NotNull final Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
