// Stand-in for the game (Yarn: client.font.Glyph), written from the mod's callers.
package net.minecraft;

public interface class_379 {
    float method_16798(boolean bold); // getAdvance

    default float method_16799() { return 1.0F; } // getBoldOffset

    default float method_16800() { return 1.0F; } // getShadowOffset
}
