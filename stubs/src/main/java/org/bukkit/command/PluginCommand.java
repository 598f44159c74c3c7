/* Stand-in (stubs/) for Bukkit's PluginCommand: a command owned by a plugin, run through its executor. */
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(final String name, final Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(final CommandExecutor newExecutor) { this.executor = newExecutor; }

    public void setTabCompleter(final TabCompleter newCompleter) { this.completer = newCompleter; }

    @Override
    public boolean execute(final CommandSender sender, final String label, final String[] args) {
        if (!testPermissionSilent(sender)) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command."));
            return true;
        }
        // Bukkit makes the owning plugin the default executor; this stub has none and returns
        // false.
        if (executor == null) return false;
        return executor.onCommand(sender, this, label, args);
    }

    @Override
    public List<String> tabComplete(final CommandSender sender, final String alias, final String[] args) {
        if (completer == null || !testPermissionSilent(sender)) return List.of();
        final List<String> out = completer.onTabComplete(sender, this, alias, args);
        return out == null ? List.of() : out;
    }
}
