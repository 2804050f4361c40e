/*
 * Resolves fill, stroke, stroke width, line cap and line join from a computed style, folding
 * inherited opacity and the per-paint opacity properties into each color's alpha. Missing values
 * default to black fill, no stroke, width 1, butt caps and miter joins, and unparseable or
 * out-of-range numbers and keywords fall back to these defaults instead of throwing.
 */
package fr.renrenix.rp.client.ui.engine.svg;

import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;
import fr.renrenix.rp.client.ui.engine.render.CssColor;

import java.util.Locale;
import java.util.Objects;

public record SvgPaint(Integer fill, Integer stroke, double strokeWidth, String lineCap, String lineJoin) {
    public static SvgPaint resolve(ComputedStyle style, double inheritedOpacity) {
        Objects.requireNonNull(style, "style");
        int currentColor = CssColor.parse(style.value("color", "black"), 0xFF000000);
        double opacity = clamp(inheritedOpacity);
        // The alpha factor is the clamped inherited opacity times fill-opacity, e.g. 0.5 × 0.4 =
        // 0.2; color clamps the product again, so a fill-opacity of 3 cannot push it past 1.
        Integer fill = color(style.value("fill", "black"), currentColor, opacity * number(style.value("fill-opacity", "1"), 1.0D));
        Integer stroke = color(style.value("stroke", "none"), currentColor, opacity * number(style.value("stroke-opacity", "1"), 1.0D));
        double strokeWidth = length(style.value("stroke-width", "1"), 1.0D);
        return new SvgPaint(fill, stroke, strokeWidth, keyword(style.value("stroke-linecap", "butt"), "butt", "round", "square"), keyword(style.value("stroke-linejoin", "miter"), "miter", "round", "bevel"));
    }

    private static Integer color(String raw, int currentColor, double opacity) {
        String clean = Objects.requireNonNullElse(raw, "").trim().toLowerCase(Locale.ROOT);
        // A null paint means absent, as for "none" or an empty value.
        if (clean.isBlank() || "none".equals(clean)) return null;
        int color = "currentcolor".equals(clean) ? currentColor : CssColor.parse(clean, currentColor);
        return CssColor.multiplyAlpha(color, clamp(opacity));
    }

    private static double length(String raw, double fallback) {
        String clean = Objects.requireNonNullElse(raw, "").trim().toLowerCase(Locale.ROOT);
        if (clean.endsWith("px")) clean = clean.substring(0, clean.length() - 2).trim();
        double value = number(clean, fallback);
        // "2px" and "2" both give 2, while "-2px", "NaN" or anything above MAX_COORDINATE give the
        // fallback.
        return Double.isFinite(value) && value >= 0.0D && value <= SvgLimits.MAX_COORDINATE ? value : fallback;
    }

    private static double number(String raw, double fallback) {
        try {
            double value = Double.parseDouble(Objects.requireNonNullElse(raw, "").trim());
            return Double.isFinite(value) ? value : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String keyword(String raw, String fallback, String... allowed) {
        String clean = Objects.requireNonNullElse(raw, "").trim().toLowerCase(Locale.ROOT);
        for (String value : allowed) if (value.equals(clean)) return clean;
        return fallback;
    }

    /**
     * Non-finite input counts as full opacity before clamping to [0, 1].
     */
    private static double clamp(double value) { return Math.max(0.0D, Math.min(1.0D, Double.isFinite(value) ? value : 1.0D)); }
}
