/*
 * Decides per computed style whether text should use smoothed layer variants, and wraps a
 * class_4597 so that each layer it is asked for is swapped for a cached SmoothTextRenderLayer
 * built from that layer. smooth() reads the custom property, smoothBuffers() installs the wrapper,
 * and layer() serves variants from a bounded map that invalidate() empties.
 */
package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

/**
 * Texte lisse opt-in, limite aux panels possedant
 * {@code --renrenix-text-sampling: smooth}. Les layers d'origine ne sont pas
 * modifies : seuls les buffers enveloppes utilisent les variantes lissees.
 */
public final class UiTextSampling {
    static final String PROPERTY = "--renrenix-text-sampling";
    /**
     * Access order is on, so each lookup refreshes an entry, and once more than 64 variants exist
     * the least recently used one is evicted.
     */
    private static final Map<class_1921, class_1921> SMOOTH_LAYERS =
            new LinkedHashMap<>(32, .75F, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<class_1921, class_1921> eldest) {
                    // Cache LRU borne des variantes lissees.
                    return size() > 64;
                }
            };

    private UiTextSampling() {}

    public static boolean smooth(ComputedStyle style) {
        // A null style means no smoothing; the value is trimmed and compared ignoring case, so "
        // SMOOTH " also matches.
        return style != null
                && "smooth".equalsIgnoreCase(style.value(PROPERTY).trim());
    }

    static class_1921 layer(class_1921 normal, boolean smooth) {
        return smooth
                ? SMOOTH_LAYERS.computeIfAbsent(normal, SmoothTextRenderLayer::new)
                : normal;
    }

    public static class_4597 smoothBuffers(class_4597 original) {
        // An already wrapped buffer is returned as is, so wrapping twice never stacks two
        // wrappers.
        return original instanceof SmoothBuffers
                ? original : new SmoothBuffers(original);
    }

    private record SmoothBuffers(class_4597 original) implements class_4597 {
        @Override public class_4588 getBuffer(class_1921 normal) {
            // The two layers returned by method_49045 and method_49046 are matched by identity and
            // pass through unchanged; every other layer is replaced by its smoothed variant.
            return original.getBuffer(normal == class_1921.method_49045()
                    || normal == class_1921.method_49046()
                    ? normal : layer(normal, true));
        }
    }

    /**
     * Drops every cached variant, so the next request builds fresh ones from the original layers.
     */
    static void invalidate() {
        SMOOTH_LAYERS.clear();
    }
}
