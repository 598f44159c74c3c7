/* Stand-in (stubs/) for Bukkit's command map: labels, aliases and "prefix:label" names, dispatch and tab completion. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.kyori.adventure.text.Component;

public final class CommandMap {

    private final Map<String, Command> knownCommands = new TreeMap<>();

    /** Registers the command under "prefix:name" and, where still free, its plain name and aliases. */
    public synchronized void register(final String fallbackPrefix, final Command command) {
        final String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        final List<String> labels = new ArrayList<>();
        labels.add(command.getName());
        labels.addAll(command.getAliases());
        for (final String raw : labels) {
            final String label = raw.toLowerCase(Locale.ROOT).trim();
            knownCommands.put(prefix + ":" + label, command);
            knownCommands.putIfAbsent(label, command);
        }
    }

    public synchronized Command getCommand(final String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    public synchronized Map<String, Command> getKnownCommands() {
        return knownCommands;
    }

    /** Removes every label that points at one of these commands. */
    public synchronized void unregister(final List<Command> commands) {
        knownCommands.values().removeIf(commands::contains);
    }

    /** Runs a command line (without the leading slash); false when no such command exists. */
    public boolean dispatch(final CommandSender sender, final String line) {
        final String[] parts = line.split(" ", -1);
        final Command command = getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown or incomplete command: " + parts[0]));
            return false;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (final RuntimeException ex) {
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            ex.printStackTrace();
        }
        return true;
    }

    /** Suggestions for the last word of a command line that has a label and at least one space. */
    public List<String> tabComplete(final CommandSender sender, final String line) {
        final String[] parts = line.split(" ", -1);
        final Command command = getCommand(parts[0]);
        if (command == null) return List.of();
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
