/* Stand-in (stubs/) for Bukkit's YAML options: copy defaults on save, and a header comment. */
package org.bukkit.configuration.file;

public final class YamlConfigurationOptions {

    private boolean copyDefaults;
    private String header;

    public YamlConfigurationOptions copyDefaults(final boolean value) {
        this.copyDefaults = value;
        return this;
    }

    public boolean copyDefaults() { return copyDefaults; }

    public YamlConfigurationOptions header(final String value) {
        this.header = value;
        return this;
    }

    public String header() { return header; }
}
