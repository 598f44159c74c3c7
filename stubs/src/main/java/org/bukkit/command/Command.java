/* Stand-in (stubs/) for Bukkit's Command: a named command with aliases and a permission. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {

    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String permission;

    protected Command(final String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(final List<String> newAliases) {
        this.aliases = new ArrayList<>(newAliases);
        return this;
    }

    public void setPermission(final String newPermission) { this.permission = newPermission; }

    /** The stand-in server shows no command descriptions, so this keeps none. */
    public Command setDescription(final String newDescription) {
        return this;
    }

    /** True when the sender holds this command's permission, or it has none. */
    public boolean testPermissionSilent(final CommandSender sender) {
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public List<String> tabComplete(final CommandSender sender, final String alias, final String[] args) {
        return List.of();
    }
}
