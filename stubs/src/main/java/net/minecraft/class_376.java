// Stand-in for the game (Yarn: client.font.BlankFont), written from the mod's callers.
package net.minecraft;

public class class_376 implements class_390 {
    @Override
    public class_379 method_2040(int codePoint) { return class_7191.field_37899; } // getGlyph

    @Override
    public it.unimi.dsi.fastutil.ints.IntSet method_27442() { return it.unimi.dsi.fastutil.ints.IntSets.EMPTY_SET; } // getProvidedGlyphs
}
