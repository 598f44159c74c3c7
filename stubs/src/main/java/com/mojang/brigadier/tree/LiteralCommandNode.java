/* Stand-in (stubs/) for Brigadier's LiteralCommandNode: a command label in the tree. */
package com.mojang.brigadier.tree;

public class LiteralCommandNode<S> extends CommandNode<S> {

    private final String literal;

    public LiteralCommandNode(final String literal) {
        this.literal = literal;
    }

    @Override
    public String getName() { return literal; }
}
