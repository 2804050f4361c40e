// Stand-in for the game (Yarn: client.font.Font), written from the mod's callers.
package net.minecraft;

public interface class_390 extends AutoCloseable {
    @Override
    default void close() {}

    class_379 method_2040(int codePoint); // getGlyph

    it.unimi.dsi.fastutil.ints.IntSet method_27442(); // getProvidedGlyphs
}
