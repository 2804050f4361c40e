// Stand-in for the game (Yarn: client.render.OverlayTexture), written from the mod's callers.
package net.minecraft;

public class class_4608 {
    public static final int field_21444 = 0 | 10 << 16; // DEFAULT_UV
}
