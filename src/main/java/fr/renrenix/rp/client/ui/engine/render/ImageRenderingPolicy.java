/*
 * Maps image-rendering text to three policies: smooth and high-quality become SMOOTH, pixelated
 * and crisp-edges become PIXELATED, and anything else, including null, becomes AUTO. Only
 * PIXELATED turns linear filtering off.
 */
package fr.renrenix.rp.client.ui.engine.render;

import java.util.Locale;
import java.util.Objects;

/** Supported subset of CSS {@code image-rendering}. */
public enum ImageRenderingPolicy {
    AUTO,
    SMOOTH,
    PIXELATED;

    public static ImageRenderingPolicy parse(String raw) {
        return switch (Objects.requireNonNullElse(raw, "").trim().toLowerCase(Locale.ROOT)) {
            case "smooth", "high-quality" -> SMOOTH;
            case "pixelated", "crisp-edges" -> PIXELATED;
            default -> AUTO;
        };
    }

    /** {@code false} means nearest-neighbor sampling. */
    public boolean linearFiltering() {
        return this != PIXELATED;
    }
}
