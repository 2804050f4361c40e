/*
 * Draws upper-cased text from a raster atlas where every supported character is a 128 px cell,
 * placed 16 per row in the order of CHARACTERS. measure adds up per-character advances in atlas
 * units, fittedScale or InventoryNameLayout turns that width into a scale, and paint translates
 * and scales the pose stack so the string is centred in its box before drawing each cell. Callers
 * can use supports to check that every character, once upper-cased, is a space or present in the
 * atlas.
 */
package fr.renrenix.rp.client.ui.components;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Rend les titres et noms depuis l'alphabet raster. */
public final class EngravedInventoryText {
    private static final class_2960 ATLAS =
        new class_2960("renrenix_rp", "textures/gui/inventory/engraved/lettering/alphabet.png");
    /**
     * A character's index here selects both its atlas cell and its WIDTHS entry, so both arrays
     * must keep the same order and length (65 each).
     */
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789ÀÂÄÇÈÉÊËÎÏÔÖÙÛÜŸÆŒ-'’.,:!?/_…";
    private static final int[] WIDTHS = {
        76, 76, 78, 81, 72, 74, 84, 86, 40, 66,
        88, 76, 103, 91, 81, 77, 86, 83, 74, 78,
        88, 82, 111, 84, 82, 79,
        81, 81, 81, 81, 81, 81, 81, 81, 81, 81,
        76, 76, 76, 78, 72, 72, 72, 72, 40, 40,
        81, 81, 88, 88, 88, 82, 124, 124, 48, 48,
        48, 48, 48, 48, 48, 48, 48, 48, 48
    };

    private EngravedInventoryText() {}

    public static boolean supports(String text) {
        return text.toUpperCase(Locale.ROOT).chars()
            .allMatch(character -> character == ' ' || CHARACTERS.indexOf(character) >= 0);
    }

    /**
     * Spaces advance a fixed 38 units and unknown characters 60 without being drawn; a known
     * character advances its width times 0.83 plus 5, so A (76) advances 68.08.
     */
    private static float advance(char character) {
        int index = CHARACTERS.indexOf(character);
        if (character == ' ') {
            return 38f;
        }
        return index < 0 ? 60f : WIDTHS[index] * 0.83f + 5f;
    }

    public static void draw(class_332 context, String raw, int left, int top, int width, int height, int color) {
        String text = raw.toUpperCase(Locale.ROOT);
        paint(context, text, left, top, width, height, color, fittedScale(measure(text), width, height));
    }

    public static float measure(String raw) {
        String text = raw.toUpperCase(Locale.ROOT);
        float measured = 0f;
        for (int i = 0; i < text.length(); i++) {
            measured += advance(text.charAt(i));
        }
        return measured;
    }

    /** Centralise l'ajustement et le retour à la taille native de 128 px de l'atlas. */
    public static InventoryNameLayout.Layout nameLayout(String value, int width, int height) {
        // 128 is the atlas cell height and 0.115 the preferred scale, which caps letters at about
        // 14.7 px (128 × 0.115).
        return InventoryNameLayout.fit(value, width, height, 128f, 0.115f,
            EngravedInventoryText::measure);
    }

    /** Indique quand un nom sur plusieurs lignes finit sous 11 px à l'échelle physique. */
    public static boolean needsCompactName(String value, int width, int height, double physicalScale) {
        InventoryNameLayout.Layout layout = nameLayout(value, width, height);
        // Only multi-line layouts count; for example, scale 0.05 gives 6.4 px letters, and at
        // physical scale 1.5 that is 9.6 px, which is under 11, so the method returns true.
        return layout.lines().size() > 1 && layout.scale() * 128f * physicalScale < 11.0;
    }

    /** Dessine jusqu'à deux lignes avec un espacement de grandeur constante. */
    public static void drawName(class_332 context, String value, int left, int top,
                                int width, int height, int color) {
        InventoryNameLayout.Layout layout = nameLayout(value, width, height);
        // Each line gets its own band of lineHeight, but every line uses the same layout scale so
        // letters keep one size.
        for (int line = 0; line < layout.lines().size(); line++) {
            paint(context, layout.lines().get(line).toUpperCase(Locale.ROOT),
                left, top + line * layout.lineHeight(), width, layout.lineHeight(), color, layout.scale());
        }
    }

    private static void paint(class_332 context, String text, float left, float top,
                              int width, float height, int color, float scale) {
        float measured = measure(text);

        context.method_51452();
        class_310.method_1551().method_1531().method_4619(ATLAS)
            .method_4527(true, false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Only the RGB bytes of color tint the glyphs; alpha is forced to 1, and the tint is reset
        // to white in finally.
        RenderSystem.setShaderColor(((color >>> 16) & 0xFF) / 255f,
            ((color >>> 8) & 0xFF) / 255f,
            (color & 0xFF) / 255f, 1f);
        context.method_51448().method_22903();
        try {
            // Centres horizontally and vertically: with width 100, measured 500 and scale 0.1 the
            // text is 50 px wide and starts 25 px in, and with height 15 the 12.8 px glyph cell
            // starts 1.1 px down.
            context.method_51448().method_46416(left + (width - measured * scale) / 2f,
                top + (height - 128f * scale) / 2f, 0f);
            context.method_51448().method_22905(scale, scale, 1f);
            float cursor = 0f;
            for (int i = 0; i < text.length(); i++) {
                char character = text.charAt(i);
                int index = CHARACTERS.indexOf(character);
                if (index >= 0) {
                    // The cell sits at column index % 16 and row index / 16 of a 2048 by 640
                    // atlas, which is 16 columns by 5 rows of 128 px cells; the cursor is rounded
                    // because positions are integers in the scaled space.
                    context.method_25293(ATLAS, Math.round(cursor), 0, 128, 128,
                        (index % 16) * 128, (index / 16) * 128, 128, 128, 2048, 640);
                }
                // The cursor also advances for characters that have no cell, so they leave a gap.
                cursor += advance(character);
            }
            context.method_51452();
        } finally {
            // Pops the pose and restores colour and blending even if drawing throws, so later
            // draws are not left scaled or tinted.
            context.method_51448().method_22909();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        }
    }

    public static float fittedScale(float measured, int width, int height) {
        // Height decides the preferred scale, capped at 0.115; with height 10 it is 10/128 ≈
        // 0.078, and text measuring 800 in width 50 then lowers it to 0.0625. Empty text keeps the
        // preferred scale.
        float preferred = Math.min(Math.max(1, height) / 128f, 0.115f);
        return measured > 0f ? Math.min(preferred, Math.max(1, width) / measured) : preferred;
    }
}
