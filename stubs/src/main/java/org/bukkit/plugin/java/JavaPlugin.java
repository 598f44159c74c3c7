/* Stand-in (stubs/) for Bukkit's JavaPlugin: a plugin's name, data folder, resources, logger and commands, set up by the stand-in server. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private volatile boolean enabled;

    /** Called by the stand-in server before the plugin is enabled. */
    public final void init(final Server newServer, final PluginDescriptionFile newDescription,
                           final File newDataFolder, final Logger newLogger) {
        this.server = newServer;
        this.description = newDescription;
        this.dataFolder = newDataFolder;
        this.logger = newLogger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() { return description.getName(); }

    @Override
    public PluginDescriptionFile getDescription() { return description; }

    @Override
    public File getDataFolder() { return dataFolder; }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public boolean isEnabled() { return enabled; }

    public final void setEnabled(final boolean value) { this.enabled = value; }

    public Server getServer() { return server; }

    /** A file bundled with the plugin, or null. */
    public InputStream getResource(final String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    /** The plugin.yml command of this plugin with that name, or null. */
    public PluginCommand getCommand(final String name) {
        final Command c = server.getCommandMap().getCommand(getName() + ":" + name);
        return c instanceof PluginCommand pc && pc.getPlugin() == this ? pc : null;
    }
}
