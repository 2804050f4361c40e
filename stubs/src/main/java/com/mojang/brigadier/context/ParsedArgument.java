// Stand-in for the brigadier library, written from the mod's callers.
package com.mojang.brigadier.context;

/** A value read for an argument node, with where it was typed. */
public class ParsedArgument<S, T> {
    private final StringRange range;
    private final T result;

    public ParsedArgument(int start, int end, T result) {
        this.range = StringRange.between(start, end);
        this.result = result;
    }

    public StringRange getRange() {
        return range;
    }

    public T getResult() {
        return result;
    }
}
