/*
 * Builds literal HUD text in the magic inscription font, with null turned into an empty string.
 * LINE_HEIGHT is the vertical slot in which the HUD centres scaled lines.
 */
package fr.renrenix.rp.client.magic;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

public final class MagicHudText {
    public static final class_2960 FONT = new class_2960("renrenix_rp", "magic_inscription");
    public static final int LINE_HEIGHT = 13;

    private MagicHudText() {
    }

    public static class_5250 literal(String value) {
        return class_2561.method_43470(value == null ? "" : value)
            .method_27694(style -> style.method_27704(FONT));
    }
}
