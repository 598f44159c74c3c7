/* Stand-in (stubs/) for Brigadier's CommandNode: a named node with ordered children (Paper adds removeCommand). */
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CommandNode<S> {

    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public abstract String getName();

    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public void addChild(final CommandNode<S> node) { children.put(node.getName(), node); }

    public void removeCommand(final String name) { children.remove(name); }
}
