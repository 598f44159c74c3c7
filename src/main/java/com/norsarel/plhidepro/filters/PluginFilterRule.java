package com.norsarel.plhidepro.filters;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Routes decisions based on the *owning plugin* of a Bukkit {@link org.bukkit.command.Command}.
 *
 * <p>The rule first checks a {@code plugin:command} namespace prefix, then looks
 * up the registered Bukkit command in the server's command map and matches
 * against the owning plugin's name. If matched, it returns the configured
 * {@link FilterResult}; otherwise it defers to the next rule.
 */
public final class PluginFilterRule implements FilterRule {

    private final String id;
    private final Set<String> pluginNames;
    private final FilterResult onMatch;

    public PluginFilterRule(@NotNull final String id,
                            @NotNull final Set<String> pluginNames,
                            @NotNull final FilterResult onMatch) {
        this.id = id;
        this.onMatch = onMatch;

        // Names are stored lowercased, making plugin matching case-insensitive. Null and blank
        // names are dropped.
        final Set<String> norm = new HashSet<>(pluginNames.size() * 2);
        for (String s : pluginNames) {
            if (s != null && !s.isBlank()) {
                norm.add(s.toLowerCase(Locale.ROOT));
            }
        }
        this.pluginNames = Set.copyOf(norm);
    }

    @Override
    @NotNull
    public String id() {
        return id;
    }

    @Override
    public FilterResult evaluate(@NotNull final Player player, @NotNull final String command) {
        int colon = command.indexOf(':');
        String owningPlugin;
        // A colon at index 0 is not treated as a namespace, so ":x" goes straight to the registry
        // lookup.
        if (colon > 0) {
            // Direct plugin-namespace match — no registry lookup needed.
            owningPlugin = command.substring(0, colon).toLowerCase(Locale.ROOT);
            if (pluginNames.contains(owningPlugin)) {
                return onMatch;
            }
        }

        // For "essentials:spawn" the label "spawn" is looked up. An unlisted namespace can still
        // match through the owner of the registered command.
        String label = colon > 0 ? command.substring(colon + 1) : command;
        final Command cmd = Bukkit.getCommandMap().getCommand(label);
        // Commands that are not PluginCommand instances have no owning plugin, so the rule defers.
        if (cmd instanceof PluginCommand pc) {
            owningPlugin = pc.getPlugin().getName().toLowerCase(Locale.ROOT);
            if (pluginNames.contains(owningPlugin)) {
                return onMatch;
            }
        }
        return null;
    }

    @NotNull
    public Set<String> pluginNames() {
        return pluginNames;
    }
}
