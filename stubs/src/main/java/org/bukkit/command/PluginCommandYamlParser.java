/* Stand-in (stubs/) for Bukkit's reading of the "commands" part of plugin.yml into PluginCommands. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public final class PluginCommandYamlParser {

    private PluginCommandYamlParser() {
    }

    public static List<Command> parse(final JavaPlugin plugin) {
        final List<Command> out = new ArrayList<>();
        for (final Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            final PluginCommand cmd = new PluginCommand(e.getKey(), plugin);
            final Map<String, Object> spec = e.getValue() == null ? Map.of() : e.getValue();
            final Object aliases = spec.get("aliases");
            if (aliases instanceof List<?> list) {
                cmd.setAliases(list.stream().map(String::valueOf).toList());
            } else if (aliases != null) {
                cmd.setAliases(List.of(aliases.toString()));
            }
            // Unlike Bukkit's parser, this one does not read description, usage or
            // permission-message.
            if (spec.get("permission") != null) cmd.setPermission(spec.get("permission").toString());
            out.add(cmd);
        }
        return out;
    }
}
