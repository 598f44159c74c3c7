/* Stand-in (stubs/) for PlaceholderAPI: registered expansions, and %identifier_params% filled through them. */
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    public static boolean registerExpansion(final PlaceholderExpansion expansion) {
        // A duplicate identifier returns false and keeps the first expansion, whereas
        // PlaceholderAPI unregisters the old expansion and registers the new one.
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public static boolean unregisterExpansion(final PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    public static void unregisterAll() { EXPANSIONS.clear(); }

    /** Fills each %identifier_params%; unknown ones, and those an expansion answers with null, stay as typed. */
    public static String setPlaceholders(final OfflinePlayer player, final String text) {
        final Matcher m = PLACEHOLDER.matcher(text);
        final StringBuilder out = new StringBuilder();
        while (m.find()) {
            final PlaceholderExpansion e = EXPANSIONS.get(m.group(1).toLowerCase(Locale.ROOT));
            final String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }
}
