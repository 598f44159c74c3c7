/*
 * Stand-in server (stubs/): a plugin made by the server itself: the console's "plugin <Name> <cmd>..."
 * (each command prints that it ran), and the stand-ins for PacketEvents and PlaceholderAPI. The
 * PacketEvents stand-in's console command "sendtree <player>" sends the player every command they may
 * use as a DeclareCommands packet, unfiltered by the server's events, as a plugin writing packets would.
 */
package org.bukkit.craftbukkit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandExecutor;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInPlugin extends JavaPlugin {

    private final PluginDescriptionFile standInDescription;
    private final List<String> commands;
    private final Runnable onEnable;
    private final Runnable onDisable;
    private final CommandExecutor executor;

    public StandInPlugin(final String name, final List<String> commands, final Runnable onEnable, final Runnable onDisable) {
        this(name, commands, onEnable, onDisable, null);
    }

    /** executor: runs the plugin's commands; null prints that they ran. */
    public StandInPlugin(final String name, final List<String> commands, final Runnable onEnable, final Runnable onDisable,
                         final CommandExecutor executor) {
        final Map<String, Map<String, Object>> specs = new LinkedHashMap<>();
        for (final String c : commands) specs.put(c, new LinkedHashMap<>());
        this.standInDescription = new PluginDescriptionFile(name, "1.0.0-standin", getClass().getName(), specs);
        this.commands = List.copyOf(commands);
        this.onEnable = onEnable;
        this.onDisable = onDisable;
        this.executor = executor;
    }

    public PluginDescriptionFile standInDescription() { return standInDescription; }

    @Override
    public void onEnable() {
        for (final String c : commands) {
            getCommand(c).setExecutor(executor != null ? executor : (sender, command, label, args) -> {
                sender.sendMessage(Component.text(getName() + ": ran /" + String.join(" ", label, String.join(" ", args)).trim()));
                return true;
            });
        }
        onEnable.run();
    }

    @Override
    public void onDisable() {
        onDisable.run();
    }
}
