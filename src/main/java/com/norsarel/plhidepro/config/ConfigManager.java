/*
 * Loads, caches and saves the plugin's YAML files, one per name in CONFIG_FILES, each stored as
 * <name>.yml in the data folder. load extracts the bundled config/<name>.yml when the disk file is
 * missing, reads the disk file, and fills in keys the file lacks from the bundled copy. It then
 * stores the result together with the file's modification time. get loads lazily on first use, the
 * typed accessors read settings from "config" with fallbacks, and isStale compares stored times
 * with the disk. Both maps are concurrent, and loading and saving synchronize on the instance.
 */
package com.norsarel.plhidepro.config;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.util.DebugLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;

public final class ConfigManager {

    /**
     * This order drives loadAll and snapshotTimestamps; each name maps to <name>.yml on disk and
     * to config/<name>.yml among the bundled resources.
     */
    public static final List<String> CONFIG_FILES = List.of(
            "config",
            "groups",
            "messages",
            "blacklist",
            "whitelist",
            "plugins",
            "regex",
            "brand"
    );

    private final PLHidePro plugin;
    private final DebugLogger debug;
    /**
     * Each load replaces an entry with a new object, so a reader of get sees either the old
     * configuration or the new one, never a partial mix.
     */
    private final Map<String, FileConfiguration> loaded;
    /**
     * Modification time of each file as it was when last loaded, consulted by isStale.
     */
    private final Map<String, Long> fileTimestamps;

    public ConfigManager(@NotNull final PLHidePro plugin, @NotNull final DebugLogger debug) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.debug = Objects.requireNonNull(debug, "debug");
        this.loaded = new ConcurrentHashMap<>();
        this.fileTimestamps = new ConcurrentHashMap<>();
    }

    public void loadAll() {
        for (final String name : CONFIG_FILES) {
            load(name);
        }
    }

    /**
     * Defaults are merged before the put, so the cached object already holds the filled-in keys;
     * those keys exist only in memory until save writes them.
     */
    @NotNull
    public synchronized FileConfiguration load(@NotNull final String name) {
        Objects.requireNonNull(name, "name");
        final File file = fileFor(name);
        if (!file.exists()) {
            saveDefaultResource(name);
        }
        // Bukkit's loadConfiguration yields an empty configuration for a missing or unreadable
        // file instead of throwing, so every name still gets an entry.
        final YamlConfiguration disk = YamlConfiguration.loadConfiguration(file);
        mergeBundledDefaults(name, disk);
        loaded.put(name, disk);
        // The recorded time comes from the file on disk, and merging touches only memory, so
        // isStale stays false until the file itself changes.
        fileTimestamps.put(name, file.lastModified());
        debug.debug("Loaded config: " + name + ".yml (" + disk.getKeys(true).size() + " keys)");
        return disk;
    }

    /**
     * Double-checked: the unlocked read serves names that are already loaded, and the second read
     * inside the lock stops two threads that both missed from loading the same file twice.
     */
    @NotNull
    public FileConfiguration get(@NotNull final String name) {
        FileConfiguration cfg = loaded.get(name);
        if (cfg == null) {
            synchronized (this) {
                cfg = loaded.get(name);
                if (cfg == null) {
                    cfg = load(name);
                }
            }
        }
        return cfg;
    }

    public FileConfiguration main() { return get("config"); }
    public FileConfiguration messages() { return get("messages"); }
    public FileConfiguration groups() { return get("groups"); }
    public FileConfiguration blacklist() { return get("blacklist"); }
    public FileConfiguration whitelist() { return get("whitelist"); }
    public FileConfiguration plugins() { return get("plugins"); }
    public FileConfiguration regex() { return get("regex"); }
    public FileConfiguration brand() { return get("brand"); }

    /**
     * Only names already in the cache are written, and an IOException is logged as severe rather
     * than thrown. Since merged defaults live in the same object, a save also writes the filled-in
     * keys to disk.
     */
    public synchronized void save(@NotNull final String name) {
        final FileConfiguration cfg = loaded.get(name);
        if (cfg == null) {
            debug.warn("Cannot save '" + name + "': not loaded");
            return;
        }
        try {
            cfg.save(fileFor(name));
            debug.debug("Saved config: " + name + ".yml");
        } catch (final IOException ex) {
            plugin.getLogger().severe("Failed to save " + name + ".yml: " + ex.getMessage());
        }
    }

    public synchronized void saveAll() {
        for (final String name : loaded.keySet()) {
            save(name);
        }
    }

    /**
     * Rereads every file from disk and replaces each cached object, so values set in memory but
     * never saved are lost.
     */
    public void reloadAll() {
        loadAll();
    }

    @NotNull
    public Set<String> loadedFiles() {
        // A read-only view backed by the live key set, so it reflects later loads.
        return Collections.unmodifiableSet(loaded.keySet());
    }

    /**
     * Like the accessors below, this reads the "config" file, loading it on first use, and returns
     * the second argument when the key is absent.
     */
    public boolean isDebugEnabled() {
        return main().getBoolean("debug.enabled", false);
    }

    public int debugLevel() {
        return main().getInt("debug.level", 1);
    }

    public boolean metricsEnabled() {
        return main().getBoolean("metrics.enabled", true);
    }

    public boolean updateCheckerEnabled() {
        return main().getBoolean("update-checker.enabled", true);
    }

    @NotNull
    public String updateCheckerChannel() {
        return main().getString("update-checker.channel", "release");
    }

    public boolean blockHiddenCommandExecution() {
        return main().getBoolean("filters.block-hidden-execution", true);
    }

    public boolean filterPluginList() {
        return main().getBoolean("filters.plugin-list", true);
    }

    public boolean filterVersionCommand() {
        return main().getBoolean("filters.version-command", true);
    }

    public boolean spoofBrand() {
        return main().getBoolean("filters.brand", true);
    }

    @NotNull
    private File fileFor(@NotNull final String name) {
        return new File(plugin.getDataFolder(), name + ".yml");
    }

    /**
     * When there is no bundled copy it only warns, and the following load reads a file that does
     * not exist. The inner exists check matters because Files.copy fails when the target is
     * already present.
     */
    private void saveDefaultResource(@NotNull final String name) {
        final String resourcePath = "config/" + name + ".yml";
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) {
                debug.warn("Bundled resource not found: " + resourcePath);
                return;
            }
            final File file = fileFor(name);
            final File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            if (!file.exists()) {
                Files.copy(in, file.toPath());
                debug.debug("Wrote default resource: " + name + ".yml");
            }
        } catch (final IOException ex) {
            plugin.getLogger().severe("Failed to extract default resource " + resourcePath + ": " + ex.getMessage());
        }
    }

    /**
     * Besides registering the bundled file as defaults, it copies missing keys into the disk
     * configuration itself, so they show up in getKeys and are written by save.
     */
    private void mergeBundledDefaults(@NotNull final String name, @NotNull final YamlConfiguration disk) {
        final String resourcePath = "config/" + name + ".yml";
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) return;
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                final YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
                disk.setDefaults(defaults);
                mergeSections(disk, defaults);
            }
        } catch (final IOException ex) {
            plugin.getLogger().warning("Failed to merge defaults for " + name + ": " + ex.getMessage());
        }
    }

    /**
     * Recursive. A key missing from the target is copied whole, and a key that is a section on
     * both sides is merged one level deeper. Otherwise the user's value is kept. Example: defaults
     * a.b=1 and a.c=2 merged into a disk file with a.b=5 give a.b=5 and a.c=2.
     */
    private void mergeSections(@NotNull final ConfigurationSection target, @NotNull final ConfigurationSection defaults) {
        for (final String key : defaults.getKeys(false)) {
            if (!target.contains(key)) {
                target.set(key, defaults.get(key));
            } else if (defaults.isConfigurationSection(key) && target.isConfigurationSection(key)) {
                mergeSections(
                        Objects.requireNonNull(target.getConfigurationSection(key)),
                        Objects.requireNonNull(defaults.getConfigurationSection(key)));
            }
        }
    }

    /**
     * A name that was never loaded counts as stale, a loaded file that has since been deleted
     * reports false, and any change in modification time, forward or back, reports true.
     */
    public boolean isStale(@NotNull final String name) {
        final Long last = fileTimestamps.get(name);
        if (last == null) return true;
        final File f = fileFor(name);
        return f.exists() && f.lastModified() != last;
    }

    /**
     * Reads the disk for every name in CONFIG_FILES, loaded or not, and prints "<missing>" in
     * place of a time for absent files.
     */
    @NotNull
    public List<String> snapshotTimestamps() {
        final List<String> lines = new ArrayList<>();
        for (final String name : CONFIG_FILES) {
            final File f = fileFor(name);
            lines.add(name + ".yml -> " + (f.exists() ? f.lastModified() : "<missing>"));
        }
        return lines;
    }
}
