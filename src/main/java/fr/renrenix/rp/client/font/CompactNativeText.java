package fr.renrenix.rp.client.font;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

/**
 * Chooses between a compact bitmap font and the regular uniform font depending on the physical
 * text scale: below a scale of two, textual content switches to the bitmap font.
 */
public final class CompactNativeText {
    public static final class_2960 BITMAP = new class_2960("renrenix_rp", "compact_native");

    private CompactNativeText() {
    }

    /** Returns true when the physical text scale is below two or not finite. */
    public static boolean usesBitmap(double physicalTextScale) {
        // The threshold sits just below 2 so values a hair under 2, such as 1.9999999, still count
        // as scale two. NaN and infinities use the bitmap font.
        return !Double.isFinite(physicalTextScale) || physicalTextScale < 1.999999;
    }

    /** Selects the font for the given physical text scale. */
    public static class_2960 font(double physicalTextScale) {
        return usesBitmap(physicalTextScale) ? BITMAP : UniformFontSelector.UNIFORM_WITH_ICONS;
    }

    public static class_5250 literal(String value, double physicalTextScale) {
        return adapt(class_2561.method_43470(value == null ? "" : value), physicalTextScale);
    }

    /** Applies the selected font while retaining the rest of the component's style. */
    public static class_5250 adapt(class_2561 value, double physicalTextScale) {
        class_2561 source = value == null ? class_2561.method_43473() : value;
        // The component is copied before restyling, and only the font in its style is replaced.
        return source.method_27661().method_10862(source.method_10866().method_27704(font(physicalTextScale)));
    }
}
