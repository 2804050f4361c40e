// Stand-in for the brigadier library, written from the mod's callers.
package com.mojang.brigadier;

/** A message holding a plain string. */
public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
