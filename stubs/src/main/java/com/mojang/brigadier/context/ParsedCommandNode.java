// Stand-in for the brigadier library, written from the mod's callers.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node that the parser went through, with the part of the line it took. */
public class ParsedCommandNode<S> {
    private final CommandNode<S> node;
    private final StringRange range;

    public ParsedCommandNode(CommandNode<S> node, StringRange range) {
        this.node = node;
        this.range = range;
    }

    public CommandNode<S> getNode() {
        return node;
    }

    public StringRange getRange() {
        return range;
    }

    @Override
    public String toString() {
        return node + "@" + range;
    }
}
