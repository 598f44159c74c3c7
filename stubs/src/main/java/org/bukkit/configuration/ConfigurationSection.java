/*
 * Stand-in (stubs/) for Bukkit's configuration section: nested values under dotted paths. Lookups
 * fall back to the root's defaults (setDefaults/addDefault); contains and getKeys see own values only.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    private ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(final ConfigurationSection root, final String path) {
        this.root = root;
        this.path = path;
    }

    public Set<String> getKeys(final boolean deep) {
        final Set<String> keys = new LinkedHashSet<>();
        for (final Map.Entry<String, Object> e : values.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection child) {
                for (final String k : child.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    /** Own value at the path, defaults not consulted. */
    private Object own(final String key) {
        final int dot = key.indexOf('.');
        if (dot < 0) return values.get(key);
        final Object child = values.get(key.substring(0, dot));
        return child instanceof ConfigurationSection s ? s.own(key.substring(dot + 1)) : null;
    }

    public boolean contains(final String key) { return own(key) != null; }

    public boolean isSet(final String key) { return contains(key); }

    public Object get(final String key) { return get(key, null); }

    /**
     * Defaults are consulted before def here. Bukkit's get with an explicit def returns def and
     * skips the defaults, so the stub's two-argument getters can differ from Bukkit's.
     */
    public Object get(final String key, final Object def) {
        final Object value = own(key);
        if (value != null) return value;
        final ConfigurationSection defs = root.defaults;
        if (defs != null) {
            final Object fallback = defs.get(path.isEmpty() ? key : path + "." + key);
            if (fallback != null) return fallback;
        }
        return def;
    }

    public void set(final String key, final Object value) {
        final int dot = key.indexOf('.');
        if (dot >= 0) {
            final String head = key.substring(0, dot);
            ConfigurationSection child = values.get(head) instanceof ConfigurationSection s ? s : null;
            if (child == null) {
                if (value == null) return;
                child = createSection(head);
            }
            child.set(key.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(key);
        } else if (value instanceof ConfigurationSection section) {
            final ConfigurationSection copy = createSection(key);
            for (final String k : section.getKeys(false)) copy.set(k, section.get(k));
        } else if (value instanceof Map<?, ?> map) {
            final ConfigurationSection copy = createSection(key);
            for (final Map.Entry<?, ?> e : map.entrySet()) copy.set(String.valueOf(e.getKey()), e.getValue());
        } else {
            values.put(key, value);
        }
    }

    public ConfigurationSection createSection(final String key) {
        final ConfigurationSection child = new ConfigurationSection(root, path.isEmpty() ? key : path + "." + key);
        values.put(key, child);
        return child;
    }

    public boolean isConfigurationSection(final String key) { return get(key) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(final String key) {
        return get(key) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(final String key) { return getString(key, null); }

    public String getString(final String key, final String def) {
        final Object value = get(key);
        // A section yields def here, whereas Bukkit returns toString for any non-null value.
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public boolean getBoolean(final String key, final boolean def) {
        return get(key) instanceof Boolean b ? b : def;
    }

    public int getInt(final String key, final int def) {
        return get(key) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(final String key, final long def) {
        return get(key) instanceof Number n ? n.longValue() : def;
    }

    public List<String> getStringList(final String key) {
        final List<String> out = new ArrayList<>();
        if (get(key) instanceof List<?> list) {
            for (final Object o : list) if (o != null) out.add(o.toString());
        }
        return out;
    }

    public void setDefaults(final ConfigurationSection newDefaults) { root.defaults = newDefaults; }

    public ConfigurationSection getDefaults() { return root.defaults; }

    /**
     * The key is stored as given even on a child section, whereas Bukkit prefixes it with the
     * section's path.
     */
    public void addDefault(final String key, final Object value) {
        if (root.defaults == null) root.defaults = new ConfigurationSection();
        root.defaults.set(key, value);
    }

    /** Plain maps and lists of the values, for writing out. */
    protected Map<String, Object> toMap() {
        final Map<String, Object> out = new LinkedHashMap<>();
        for (final Map.Entry<String, Object> e : values.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof ConfigurationSection s ? s.toMap() : e.getValue());
        }
        return out;
    }
}
