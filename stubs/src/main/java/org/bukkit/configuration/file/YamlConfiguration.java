/* Stand-in (stubs/) for Bukkit's YamlConfiguration: parsed and written with SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    public void loadFromString(final String text) {
        // Bukkit's version declares InvalidConfigurationException and throws it for bad YAML or
        // for a top level that is not a map; here bad YAML escapes as SnakeYAML's unchecked
        // YAMLException, and a non-map top level, such as a plain scalar, is silently ignored.
        final Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        if (data instanceof Map<?, ?> map) {
            for (final Map.Entry<?, ?> e : map.entrySet()) set(String.valueOf(e.getKey()), e.getValue());
        }
    }

    @Override
    public String saveToString() {
        if (options.copyDefaults() && getDefaults() != null) {
            for (final String key : getDefaults().getKeys(true)) {
                if (!contains(key) && !getDefaults().isConfigurationSection(key)) set(key, getDefaults().get(key));
            }
        }
        final DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        final StringBuilder out = new StringBuilder();
        if (options.header() != null) {
            for (final String line : options.header().split("\n")) out.append("# ").append(line).append('\n');
        }
        final Map<String, Object> map = toMap();
        if (!map.isEmpty()) out.append(new Yaml(dump).dump(map));
        return out.toString();
    }

    public static YamlConfiguration loadConfiguration(final File file) {
        final YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.isFile()) config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (final IOException | YAMLException | ClassCastException ex) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + ex.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(final Reader reader) {
        final YamlConfiguration config = new YamlConfiguration();
        try {
            final StringBuilder text = new StringBuilder();
            final char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) text.append(buf, 0, n);
            config.loadFromString(text.toString());
        } catch (final IOException | YAMLException | ClassCastException ex) {
            Logger.getLogger("Server").severe("Cannot load configuration from stream: " + ex.getMessage());
        }
        return config;
    }
}
