// Stand-in for the game (Yarn: client.font.EmptyGlyphRenderer), written from the mod's callers.
package net.minecraft;

public class class_384 extends class_382 {
    public static final class_384 field_38311 = new class_384(); // INSTANCE
}
