/*
 * Parses CSS box-shadow values into Spec records and expands them into PaintLayer lists, drawn as
 * stacked shapes that are offset and expanded. parseAll splits the value on top-level commas and
 * keeps each layer that parses, dropping invalid layers rather than rejecting the whole value.
 * layers turns each visible Spec into one approximate layer in REDUCED mode or a stack of fading
 * layers in FULL mode, and returns nothing in OFF mode. Three caps bound the work: authored
 * shadows, layers per shadow and total layers.
 */
package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.ui.engine.config.UiEffectsMode;
import fr.renrenix.rp.client.ui.engine.parser.CssParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

public final class CssBoxShadow {
    /**
     * Caps both the shadows kept by parseAll and the visible shadows consumed by layers.
     */
    private static final int MAX_AUTHORED_SHADOWS = 8;
    private static final int MAX_FULL_LAYERS_PER_SHADOW = 8;
    private static final int MAX_TOTAL_PAINT_LAYERS = 32;

    private CssBoxShadow() {
    }

    public record Spec(double offsetX, double offsetY, double blurRadius, double spreadRadius, int color, boolean inset) {
        public Spec(double offsetX, double offsetY, double blurRadius, double spreadRadius, int color) {
            this(offsetX, offsetY, blurRadius, spreadRadius, color, false);
        }
    }

    public record PaintLayer(double offsetX, double offsetY, double expansion, int color, boolean inset) {
        public PaintLayer(double offsetX, double offsetY, double expansion, int color) {
            this(offsetX, offsetY, expansion, color, false);
        }
    }

    /**
     * Returns only the first valid shadow layer; an empty or "none" value gives an empty result.
     */
    public static Optional<Spec> parse(String raw) {
        List<Spec> parsed = parseAll(raw);
        return parsed.isEmpty() ? Optional.empty() : Optional.of(parsed.get(0));
    }

    public static List<Spec> parseAll(String raw) {
        String value = Objects.requireNonNullElse(raw, "").trim();
        if (value.isBlank() || "none".equalsIgnoreCase(value)) {
            return List.of();
        }
        List<Spec> result = new ArrayList<>();
        // Layers that fail to parse are skipped, so "bad, 2px 2px red" still yields one Spec.
        // Parsing stops once eight valid Specs exist.
        for (String layer : CssParser.splitTopLevel(value, ',')) {
            parseLayer(layer).ifPresent(result::add);
            if (result.size() == MAX_AUTHORED_SHADOWS) {
                break;
            }
        }
        return List.copyOf(result);
    }

    /**
     * Tokens may come in any order: at most one "inset", one color, and two to four lengths read
     * as offset-x, offset-y, blur and spread. A repeated inset or color, a fifth length, an
     * unknown token or a negative blur rejects the layer. A layer with no color is opaque black,
     * so "2px 3px" gives offsets 2 and 3 with zero blur and spread.
     */
    private static Optional<Spec> parseLayer(String raw) {
        List<String> tokens = tokens(raw.trim());
        List<Double> lengths = new ArrayList<>(4);
        int color = 0xFF000000;
        boolean colorSeen = false;
        boolean inset = false;
        for (String token : tokens) {
            if ("inset".equalsIgnoreCase(token)) {
                if (inset) return Optional.empty();
                inset = true;
                continue;
            }
            if (isColor(token)) {
                if (colorSeen) return Optional.empty();
                color = CssColor.parse(token, 0xFF000000);
                colorSeen = true;
                continue;
            }
            Optional<Double> length = length(token);
            if (length.isEmpty() || lengths.size() == 4) return Optional.empty();
            lengths.add(length.get());
        }
        if (lengths.size() < 2) return Optional.empty();
        double blur = lengths.size() > 2 ? lengths.get(2) : 0.0;
        if (blur < 0.0) return Optional.empty();
        double spread = lengths.size() > 3 ? lengths.get(3) : 0.0;
        return Optional.of(new Spec(lengths.get(0), lengths.get(1), blur, spread, color, inset));
    }

    public static List<PaintLayer> layers(Spec spec, UiEffectsMode effectsMode) {
        return layers(List.of(Objects.requireNonNull(spec, "spec")), effectsMode);
    }

    public static List<PaintLayer> layers(List<Spec> specs, UiEffectsMode effectsMode) {
        // A null mode is treated as FULL.
        UiEffectsMode mode = Objects.requireNonNullElse(effectsMode, UiEffectsMode.FULL);
        if (mode == UiEffectsMode.OFF || specs == null || specs.isEmpty()) return List.of();
        List<PaintLayer> result = new ArrayList<>();
        int authored = 0;
        for (Spec spec : specs) {
            // Shadows with zero alpha are skipped and do not count toward the authored cap.
            if (spec == null || (spec.color() >>> 24) == 0) continue;
            if (++authored > MAX_AUTHORED_SHADOWS) break;
            if (mode == UiEffectsMode.REDUCED) {
                // One layer per shadow stands in for the blur by growing the shape by at most 2.
                // For example, blur 4 and spread 1 give an expansion of 1 + 1.4 = 2.4, and alpha
                // is scaled to 65 percent.
                double expansion = spec.spreadRadius() + Math.min(2.0, spec.blurRadius() * 0.35);
                result.add(new PaintLayer(spec.offsetX(), spec.offsetY(), expansion,
                        CssColor.multiplyAlpha(spec.color(), 0.65), spec.inset()));
            } else {
                addFullLayers(result, spec);
            }
            if (result.size() >= MAX_TOTAL_PAINT_LAYERS) break;
        }
        if (result.size() > MAX_TOTAL_PAINT_LAYERS) {
            return List.copyOf(result.subList(0, MAX_TOTAL_PAINT_LAYERS));
        }
        return List.copyOf(result);
    }

    /**
     * Stacks layers from the widest to the narrowest, so each narrower one is drawn over the last.
     * With blur 6 the count is ceil(6 / 2) + 1 = 4, and progress runs 1, 2/3, 1/3, 0. The
     * expansions are then spread plus 6, 4, 2 and 0, each with a quarter of the alpha, so the
     * overlaps build up toward the center. A blur of zero or less gives one full-alpha layer;
     * otherwise the count is held between 2 and 8.
     */
    private static void addFullLayers(List<PaintLayer> result, Spec spec) {
        int count = spec.blurRadius() <= 0.0 ? 1
                : Math.min(MAX_FULL_LAYERS_PER_SHADOW, Math.max(2, (int) Math.ceil(spec.blurRadius() / 2.0) + 1));
        for (int index = count - 1; index >= 0; index--) {
            double progress = count == 1 ? 0.0 : (double) index / (count - 1);
            result.add(new PaintLayer(
                    spec.offsetX(),
                    spec.offsetY(),
                    spec.spreadRadius() + spec.blurRadius() * progress,
                    CssColor.multiplyAlpha(spec.color(), 1.0 / count),
                    spec.inset()));
            // Stops partway through a shadow once the total cap is hit, keeping only the wider
            // layers of that shadow.
            if (result.size() == MAX_TOTAL_PAINT_LAYERS) return;
        }
    }

    /**
     * Accepts unitless numbers or a "px" suffix. Percent, vw and vh are refused, other units fail
     * Double.parseDouble, and non-finite results such as "NaN" are rejected.
     */
    private static Optional<Double> length(String token) {
        String clean = token.trim().toLowerCase(Locale.ROOT);
        try {
            if (clean.endsWith("px")) clean = clean.substring(0, clean.length() - 2);
            if (clean.isBlank() || clean.endsWith("%") || clean.endsWith("vw") || clean.endsWith("vh")) return Optional.empty();
            double parsed = Double.parseDouble(clean);
            return Double.isFinite(parsed) ? Optional.of(parsed) : Optional.empty();
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Recognizes hex, rgb() and rgba() prefixes plus a fixed set of names. Any other word falls
     * through to length and rejects the layer.
     */
    private static boolean isColor(String token) {
        String clean = token.trim().toLowerCase(Locale.ROOT);
        return clean.startsWith("#") || clean.startsWith("rgb(") || clean.startsWith("rgba(")
                || clean.equals("transparent") || clean.equals("black") || clean.equals("white") || clean.equals("red")
                || clean.equals("green") || clean.equals("blue") || clean.equals("yellow") || clean.equals("gray")
                || clean.equals("grey");
    }

    /**
     * Splits on whitespace outside parentheses without changing case. The loop runs one step past
     * the end with a space so the last token is added.
     */
    static List<String> tokens(String value) {
        List<String> result = new ArrayList<>();
        int start = -1;
        int parentheses = 0;
        for (int index = 0; index <= value.length(); index++) {
            char character = index < value.length() ? value.charAt(index) : ' ';
            if (character == '(') parentheses++;
            else if (character == ')') parentheses = Math.max(0, parentheses - 1);
            if (Character.isWhitespace(character) && parentheses == 0) {
                if (start >= 0) {
                    result.add(value.substring(start, index));
                    start = -1;
                }
            } else if (start < 0) {
                start = index;
            }
        }
        return result;
    }
}
