/*
 * Redirects font choice while an options language scope is open. Only the default font id is
 * replaced, by a compact font chosen from the window's scale factor; any other id, or any request
 * made outside a scope, passes through unchanged.
 */
package fr.renrenix.rp.client.language;

import fr.renrenix.rp.client.font.CompactNativeText;
import fr.renrenix.rp.client.font.UniformFontSelector;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4597;

/** Swaps the default font for the compact one while an options language scope is active. */
public final class ScopedOptionsTextSampling {
    private ScopedOptionsTextSampling() {}

    public static class_4597 buffers(class_4597 original) { return original; }
    public static class_2960 font(class_2960 requested) {
        if (ScopedOptionsLanguage.active() == null || !UniformFontSelector.DEFAULT_FONT.equals(requested)) return requested;
        class_310 client = class_310.method_1551();
        // With no client, the scale falls back to 1.0.
        return font(requested, client == null ? 1.0D : client.method_22683().method_4495());
    }
    /**
     * This overload takes the scale directly and rechecks the scope itself, so it gives the same
     * answer when called on its own.
     */
    static class_2960 font(class_2960 requested, double physicalScale) {
        return ScopedOptionsLanguage.active() == null || !UniformFontSelector.DEFAULT_FONT.equals(requested)
            ? requested : CompactNativeText.font(physicalScale);
    }
}
