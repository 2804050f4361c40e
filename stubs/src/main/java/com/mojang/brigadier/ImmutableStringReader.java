// Stand-in for the brigadier library, written from the mod's callers.
package com.mojang.brigadier;

/** Read-only view of a reader: the text and the cursor in it. */
public interface ImmutableStringReader {
    String getString();

    int getRemainingLength();

    int getTotalLength();

    int getCursor();

    String getRead();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    char peek();

    char peek(int offset);
}
