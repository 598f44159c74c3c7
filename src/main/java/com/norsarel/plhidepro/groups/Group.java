package com.norsarel.plhidepro.groups;

import com.norsarel.plhidepro.filters.FilterResult;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable definition of a configured group.
 * <p>
 * Group evaluation rules:
 * <ol>
 *   <li>If a command is in {@link #shownCommands()} → SHOW (overrides hidden)</li>
 *   <li>If a command is in {@link #hiddenCommands()} → HIDE</li>
 *   <li>If a command matches any pattern in {@link #hiddenPatterns()} → HIDE</li>
 *   <li>Otherwise → null (defer to next layer)</li>
 * </ol>
 *
 * <p>When a player matches multiple groups, {@link GroupManager} merges them
 * together with their parents into a single synthetic group.
 */
public final class Group {

    /**
     * Commands and plugin names in the lists are expected in lower case (GroupManager lowercases
     * them); patterns keep their configured case.
     */
    private final String id;
    private final String permission;
    private final int priority;
    private final Set<String> parentIds;
    private final List<String> hiddenCommands;
    private final List<String> shownCommands;
    private final List<String> hiddenPlugins;
    private final List<String> shownPlugins;
    private final List<String> hiddenPatterns;
    private final boolean defaultGroup;

    public Group(
            @NotNull final String id,
            @NotNull final String permission,
            final int priority,
            @NotNull final Set<String> parentIds,
            @NotNull final List<String> hiddenCommands,
            @NotNull final List<String> shownCommands,
            @NotNull final List<String> hiddenPlugins,
            @NotNull final List<String> shownPlugins,
            @NotNull final List<String> hiddenPatterns,
            final boolean defaultGroup) {
        this.id = id;
        this.permission = permission;
        this.priority = priority;
        // copyOf gives unmodifiable copies, so later changes to the caller's collections never
        // reach the group. It rejects null elements, and Set.copyOf also drops duplicate parent
        // ids.
        this.parentIds = Set.copyOf(parentIds);
        this.hiddenCommands = List.copyOf(hiddenCommands);
        this.shownCommands = List.copyOf(shownCommands);
        this.hiddenPlugins = List.copyOf(hiddenPlugins);
        this.shownPlugins = List.copyOf(shownPlugins);
        this.hiddenPatterns = List.copyOf(hiddenPatterns);
        this.defaultGroup = defaultGroup;
    }

    @NotNull
    public String id() {
        return id;
    }

    @NotNull
    public String permission() {
        return permission;
    }

    public int priority() {
        return priority;
    }

    @NotNull
    public Set<String> parentIds() {
        return parentIds;
    }

    @NotNull
    public List<String> hiddenCommands() {
        return hiddenCommands;
    }

    @NotNull
    public List<String> shownCommands() {
        return shownCommands;
    }

    @NotNull
    public List<String> hiddenPlugins() {
        return hiddenPlugins;
    }

    @NotNull
    public List<String> shownPlugins() {
        return shownPlugins;
    }

    @NotNull
    public List<String> hiddenPatterns() {
        return hiddenPatterns;
    }

    public boolean isDefaultGroup() {
        return defaultGroup;
    }

    /**
     * Evaluate a single command against this group's rule lists.
     *
     * @return {@link FilterResult}, or {@code null} to defer to next layer
     */
    public FilterResult evaluate(@NotNull final String command) {
        // The lists hold lower-case entries, so callers must pass the command lowercased. A
        // mixed-case command only matches here through a pattern.
        if (shownCommands.contains(command)) {
            return FilterResult.SHOW;
        }
        if (hiddenCommands.contains(command)) {
            return FilterResult.HIDE;
        }
        // String.matches needs the whole command to match, so "give.*" hides "give" and "giveall"
        // but not "egive". Each call compiles the pattern again.
        for (String pattern : hiddenPatterns) {
            if (command.matches(pattern)) {
                return FilterResult.HIDE;
            }
        }
        return null;
    }

    public boolean hidesPlugin(@NotNull final String pluginName) {
        return false;
    }
}
