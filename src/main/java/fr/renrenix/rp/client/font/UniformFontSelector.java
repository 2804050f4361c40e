package fr.renrenix.rp.client.font;

import net.minecraft.class_2960;

/** Stable font identifiers used by Renrenix's text rendering. */
public final class UniformFontSelector {
    private UniformFontSelector() {}

    /** Vanilla's font id used by all ordinary text unless another font is selected explicitly. */
    public static final class_2960 DEFAULT_FONT = new class_2960("minecraft", "default");

    /** Vanilla's uniform font provider. */
    public static final class_2960 VANILLA_UNIFORM = new class_2960("minecraft", "uniform");

    /** Uniform Font plus Renrenix's emoji coverage. */
    public static final class_2960 UNIFORM_WITH_ICONS =
        new class_2960("renrenix_rp", "uniform_with_icons");

    /** Provider for fallback glyphs. */
    public static final class_2960 GLYPH_FALLBACK = new class_2960("renrenix_rp", "glyph_fallback");

    public static final class_2960 RENRENIX_SANS = new class_2960("renrenix_rp", "renrenix_sans");
    public static final class_2960 RENRENIX_SANS_BOLD =
        new class_2960("renrenix_rp", "renrenix_sans_bold");

    /** Returns the requested font unchanged. */
    public static class_2960 select(class_2960 requestedFont) {
        // This is an identity mapping, so null comes back as null.
        return requestedFont;
    }
}
