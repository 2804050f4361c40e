/*
 * Parses CSS text-shadow into Spec records and expands them into offset PaintLayer copies for
 * painting under the text. parseAll splits the value at top-level commas. parseLayer accepts two
 * or three plain pixel lengths and at most one color, and drops any layer that does not match.
 * layers turns each visible Spec into one layer, or, in FULL mode with a positive blur, into a
 * center copy plus rings of eight offset copies with lowered alpha that approximate the blur. Caps
 * on authored shadows, blur rings and total layers bound the work done for each run of text.
 */
package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.ui.engine.config.UiEffectsMode;
import fr.renrenix.rp.client.ui.engine.parser.CssParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/** Supported subset of CSS {@code text-shadow}. */
public final class CssTextShadow {
    private static final int MAX_AUTHORED_SHADOWS = 8;
    private static final int MAX_BLUR_RINGS = 3;
    /**
     * Hard limit on returned paint layers; one blurred shadow alone can contribute up to 25.
     */
    private static final int MAX_TOTAL_PAINT_LAYERS = 48;

    private CssTextShadow() {}

    public record Spec(double offsetX, double offsetY, double blurRadius, int color) {}
    public record PaintLayer(double offsetX, double offsetY, int color) {}

    /**
     * Returns only the first valid layer of a comma-separated value.
     */
    public static Optional<Spec> parse(String raw) {
        java.util.List<Spec> parsed = parseAll(raw);
        return parsed.isEmpty() ? Optional.empty() : Optional.of(parsed.get(0));
    }

    /**
     * Comma-separated CSS {@code text-shadow}. Malformed layers are skipped and
     * the output is bounded to {@link #MAX_AUTHORED_SHADOWS} entries.
     */
    public static java.util.List<Spec> parseAll(String raw) {
        String value = Objects.requireNonNullElse(raw, "").trim();
        if (value.isBlank() || "none".equalsIgnoreCase(value)) {
            return java.util.List.of();
        }
        java.util.List<Spec> result = new java.util.ArrayList<>();
        for (String layer : CssParser.splitTopLevel(value, ',')) {
            parseLayer(layer).ifPresent(result::add);
            // Only valid layers are counted, so skipped malformed layers do not use up the cap.
            if (result.size() == MAX_AUTHORED_SHADOWS) {
                break;
            }
        }
        return java.util.List.copyOf(result);
    }

    private static Optional<Spec> parseLayer(String raw) {
        List<String> tokens = CssBoxShadow.tokens(raw.trim());
        List<Double> lengths = new ArrayList<>(3);
        // Color used when the layer names none.
        int color = 0x99000000;
        boolean colorSeen = false;
        for (String token : tokens) {
            // A color token may appear anywhere among the lengths, but a second color rejects the
            // whole layer.
            if (isColor(token)) {
                if (colorSeen) {
                    return Optional.empty();
                }
                color = CssColor.parse(token, 0x99000000);
                colorSeen = true;
                continue;
            }
            Optional<Double> length = length(token);
            // Any token that is neither a color nor a length rejects the layer, and so does a
            // fourth length.
            if (length.isEmpty() || lengths.size() == 3) {
                return Optional.empty();
            }
            lengths.add(length.get());
        }
        // The x and y offsets are required: "2px 3px" gives blur 0, "2px 3px 4px" gives blur 4,
        // and a negative blur is rejected.
        if (lengths.size() < 2) {
            return Optional.empty();
        }
        double blur = lengths.size() == 3 ? lengths.get(2) : 0.0;
        if (blur < 0.0) {
            return Optional.empty();
        }
        return Optional.of(new Spec(lengths.get(0), lengths.get(1), blur, color));
    }

    public static List<PaintLayer> layers(Spec spec, UiEffectsMode effectsMode) {
        return layers(List.of(Objects.requireNonNull(spec, "spec")), effectsMode);
    }

    /**
     * Paint layers are emitted in authored order. The authoring and paint-layer
     * caps keep the output bounded.
     */
    public static List<PaintLayer> layers(List<Spec> specs, UiEffectsMode effectsMode) {
        // A null mode is treated as FULL, and OFF suppresses shadows entirely.
        UiEffectsMode mode = Objects.requireNonNullElse(effectsMode, UiEffectsMode.FULL);
        if (mode == UiEffectsMode.OFF || specs == null || specs.isEmpty()) {
            return List.of();
        }
        List<PaintLayer> result = new ArrayList<>();
        int authored = 0;
        for (Spec spec : specs) {
            // Colors whose alpha byte is zero are skipped and do not count toward the authored
            // cap.
            if (spec == null || spec.color() >>> 24 == 0) {
                continue;
            }
            authored++;
            if (authored > MAX_AUTHORED_SHADOWS) {
                break;
            }
            // REDUCED draws one unblurred copy at 72% of the color's alpha, and FULL with no blur
            // draws one copy at full alpha.
            if (mode == UiEffectsMode.REDUCED || spec.blurRadius() <= 0.0) {
                double alpha = mode == UiEffectsMode.REDUCED ? 0.72 : 1.0;
                result.add(new PaintLayer(spec.offsetX(), spec.offsetY(), CssColor.multiplyAlpha(spec.color(), alpha)));
            } else {
                addFullLayers(result, spec);
            }
            // Checked after each spec because a blurred spec can push the count past the cap.
            if (result.size() >= MAX_TOTAL_PAINT_LAYERS) {
                break;
            }
        }
        // Overshoot is trimmed here. With 40 layers already present, a blurred spec adds 1 and
        // then 8 to reach 49, which is cut back to 48.
        if (result.size() > MAX_TOTAL_PAINT_LAYERS) {
            return List.copyOf(result.subList(0, MAX_TOTAL_PAINT_LAYERS));
        }
        return List.copyOf(result);
    }

    private static void addFullLayers(List<PaintLayer> result, Spec spec) {
        // One ring is added for each 2px of blur, from 1 to 3 rings. Blur 3 gives ceil(1.5) = 2
        // rings, so 17 copies each at alpha 2.4 / 17, about 0.14, which spreads a fixed alpha
        // budget of 2.4 across all copies.
        int rings = Math.min(MAX_BLUR_RINGS, Math.max(1, (int) Math.ceil(spec.blurRadius() / 2.0)));
        int layerCount = 1 + rings * 8;
        double alpha = Math.min(1.0, 2.4 / layerCount);
        result.add(new PaintLayer(spec.offsetX(), spec.offsetY(), CssColor.multiplyAlpha(spec.color(), alpha)));
        // Ring radius is capped at 5 whatever the blur, and rings are evenly spaced: blur 3 with 2
        // rings gives radii 1.5 and 3.
        double maximumRadius = Math.min(5.0, spec.blurRadius());
        for (int ring = 1; ring <= rings; ring++) {
            double radius = maximumRadius * ring / rings;
            addRing(result, spec, radius, alpha);
            if (result.size() >= MAX_TOTAL_PAINT_LAYERS) {
                return;
            }
        }
    }

    private static void addRing(List<PaintLayer> layers, Spec spec, double radius, double alpha) {
        // Diagonal offsets are scaled by 1/sqrt(2) so all eight copies lie on a circle of the
        // given radius around the shadow offset.
        double diagonal = radius * 0.70710678118;
        int color = CssColor.multiplyAlpha(spec.color(), alpha);
        layers.add(new PaintLayer(spec.offsetX() - radius, spec.offsetY(), color));
        layers.add(new PaintLayer(spec.offsetX() + radius, spec.offsetY(), color));
        layers.add(new PaintLayer(spec.offsetX(), spec.offsetY() - radius, color));
        layers.add(new PaintLayer(spec.offsetX(), spec.offsetY() + radius, color));
        layers.add(new PaintLayer(spec.offsetX() - diagonal, spec.offsetY() - diagonal, color));
        layers.add(new PaintLayer(spec.offsetX() + diagonal, spec.offsetY() - diagonal, color));
        layers.add(new PaintLayer(spec.offsetX() - diagonal, spec.offsetY() + diagonal, color));
        layers.add(new PaintLayer(spec.offsetX() + diagonal, spec.offsetY() + diagonal, color));
    }

    /**
     * Accepts unitless numbers or px. Percentages, vw and vh are rejected, other units fail
     * Double.parseDouble and are rejected, and infinite or NaN results are rejected too.
     */
    private static Optional<Double> length(String token) {
        String clean = token.trim().toLowerCase(Locale.ROOT);
        try {
            if (clean.endsWith("px")) {
                clean = clean.substring(0, clean.length() - 2);
            }
            if (clean.isBlank() || clean.endsWith("%") || clean.endsWith("vw") || clean.endsWith("vh")) {
                return Optional.empty();
            }
            double parsed = Double.parseDouble(clean);
            return Double.isFinite(parsed) ? Optional.of(parsed) : Optional.empty();
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Colors are recognized by prefix or by a short list of keywords. Any other named color falls
     * through to length parsing and so makes the layer invalid.
     */
    private static boolean isColor(String token) {
        String clean = token.trim().toLowerCase(Locale.ROOT);
        return clean.startsWith("#") || clean.startsWith("rgb(") || clean.startsWith("rgba(")
                || clean.equals("transparent") || clean.equals("black") || clean.equals("white")
                || clean.equals("red") || clean.equals("green") || clean.equals("blue")
                || clean.equals("yellow") || clean.equals("gray") || clean.equals("grey");
    }

}
