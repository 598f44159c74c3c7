package com.norsarel.plhidepro.brigadier;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Pure helpers for inspecting and filtering a Brigadier command tree given the
 * set of top-level commands to keep.
 */
public final class BrigadierTree {

    private BrigadierTree() {
        throw new AssertionError("Utility class - do not instantiate");
    }

    /**
     * Filters a command tree to retain only the top-level commands in {@code keep}.
     * This is a non-mutating operation: if nothing needs removing, the original root
     * is returned unchanged; otherwise a new root is built. An empty {@code keep}
     * set yields an empty root.
     *
     * @param root the source dispatcher root
     * @param keep names of top-level commands to retain
     * @return a new {@link RootCommandNode} containing only kept children, or the
     *         original root if no changes are needed
     */
    @NotNull
    public static RootCommandNode<?> filterRoot(
            final @NotNull RootCommandNode<?> root,
            final @NotNull Set<String> keep
    ) {
        // Checked before the scan, so even a root with no children yields a fresh root rather than
        // the original instance.
        if (keep.isEmpty()) return new RootCommandNode<>();
        Collection<? extends CommandNode<?>> children = root.getChildren();
        boolean needsFilter = false;
        // Scans before allocating. If every child name is in keep, the original root is returned,
        // and callers can detect "unchanged" by identity.
        for (CommandNode<?> child : children) {
            if (!keep.contains(child.getName())) {
                needsFilter = true;
                break;
            }
        }
        if (!needsFilter) return root;
        // Raw type so children of any source type can be attached.
        RootCommandNode rebuilt = new RootCommandNode();
        for (CommandNode<?> c : children) {
            // Kept nodes are attached by reference, so their subtrees are shared with the source
            // root. Example: children help, tp and give with keep {help, give, extra} give a root
            // holding help and give. Names in keep that the root lacks are ignored.
            if (keep.contains(c.getName())) rebuilt.addChild(c);
        }
        return rebuilt;
    }

    /**
     * Returns the names of all direct children of {@code root}.
     *
     * @param root the node to inspect
     * @return a snapshot list of child names
     */
    @NotNull
    public static List<String> childNames(final @NotNull CommandNode<?> root) {
        List<String> out = new ArrayList<>();
        // Order follows root.getChildren() iteration.
        for (CommandNode<?> c : root.getChildren()) out.add(c.getName());
        return out;
    }

    /** Convenience for membership checks. */
    @NotNull
    public static Set<String> childNameSet(final @NotNull CommandNode<?> root) {
        // Drops order; use childNames when order matters.
        Set<String> out = new HashSet<>();
        for (CommandNode<?> c : root.getChildren()) out.add(c.getName());
        return out;
    }
}
