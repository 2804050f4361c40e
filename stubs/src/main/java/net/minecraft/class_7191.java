// Stand-in for the game (Yarn: client.font.BuiltinEmptyGlyph), written from the mod's callers.
package net.minecraft;

public enum class_7191 implements class_379 {
    field_37898(6.0F), // WHITE
    field_37899(6.0F); // MISSING

    private final float advance;

    class_7191(float advance) { this.advance = advance; }

    @Override
    public float method_16798(boolean bold) { return bold ? advance + method_16799() : advance; } // getAdvance
}
