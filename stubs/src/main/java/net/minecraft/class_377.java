// Stand-in for the game (Yarn: client.font.FontStorage), written from the mod's callers.
// Every code point has one glyph of a fixed advance (6 px) unless a font of the list gives another.
package net.minecraft;

public class class_377 implements AutoCloseable {
    private final class_1060 field_2248; // textureManager
    private final class_2960 field_2246; // id
    private final java.util.List<class_390> field_2247 = new java.util.ArrayList<>(); // fonts
    private final class_8532<class_379> field_2257 = new class_8532<>(); // glyphCache
    private final class_8532<class_382> field_2253 = new class_8532<>(); // glyphRendererCache
    private final class_382 rendererInstance = new class_382();

    public class_377(class_1060 textureManager, class_2960 id) {
        this.field_2248 = textureManager;
        this.field_2246 = id;
    }

    public void method_2004(java.util.List<class_390> fonts) { // setFonts
        field_2247.clear();
        field_2247.addAll(fonts);
        field_2257.method_51597();
        field_2253.method_51597();
    }

    public class_379 method_2011(int codePoint, boolean validateAdvance) { // getGlyph
        return field_2257.method_51600(codePoint, cp -> {
            for (class_390 font : field_2247) {
                class_379 glyph = font.method_2040(cp);
                if (glyph != null) return glyph;
            }
            return class_7191.field_37899;
        });
    }

    public class_382 method_2014(int codePoint) { return field_2253.method_51600(codePoint, cp -> rendererInstance); } // getGlyphRenderer

    public class_382 method_2013(class_379 glyph) { return rendererInstance; } // getObfuscatedGlyphRenderer

    public class_382 method_22943() { return rendererInstance; } // getRectangleRenderer

    @Override
    public void close() {}
}
