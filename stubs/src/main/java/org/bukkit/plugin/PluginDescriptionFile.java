/* Stand-in (stubs/) for Bukkit's plugin.yml reader: name, main, version, commands and permission defaults. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {

    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    public PluginDescriptionFile(final String name, final String version, final String main,
                                 final Map<String, Map<String, Object>> commands) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.commands = commands;
        this.permissions = Map.of();
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(final InputStream stream) {
        final Map<String, Object> yml = (Map<String, Object>) new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // A missing name, main or version becomes the text "null" here; Bukkit throws
        // InvalidDescriptionException instead.
        this.name = String.valueOf(yml.get("name"));
        this.main = String.valueOf(yml.get("main"));
        this.version = String.valueOf(yml.get("version"));
        this.commands = yml.get("commands") instanceof Map<?, ?> c ? (Map<String, Map<String, Object>>) c : new LinkedHashMap<>();
        this.permissions = yml.get("permissions") instanceof Map<?, ?> p ? (Map<String, Map<String, Object>>) p : Map.of();
    }

    public String getName() { return name; }

    public String getMain() { return main; }

    public String getVersion() { return version; }

    public Map<String, Map<String, Object>> getCommands() { return commands; }

    /** The "default" of each permission node: true, false, op or "not op". */
    public Map<String, String> getPermissionDefaults() {
        final Map<String, String> out = new LinkedHashMap<>();
        permissions.forEach((node, spec) -> out.put(node, spec == null ? "op" : String.valueOf(spec.getOrDefault("default", "op"))));
        return out;
    }
}
