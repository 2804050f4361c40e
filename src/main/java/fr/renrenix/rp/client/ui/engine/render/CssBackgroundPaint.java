package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;
import fr.renrenix.rp.client.ui.engine.parser.CssParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Extracts Renrenix's deliberately small, validated background-paint subset.
 */
final class CssBackgroundPaint {
    /** Upper bound on the gradient layers kept for one background. */
    static final int MAX_GRADIENT_LAYERS = 8;

    private CssBackgroundPaint() {
    }

    /** Every supported gradient in authored order plus the paint order. */
    static GradientStack gradients(ComputedStyle style) {
        // If the shorthand holds at least one supported gradient, it replaces background-image
        // entirely. The two lists are never merged.
        List<GradientLayer> shorthand = parseGradientLayers(style.value("background"));
        return new GradientStack(
                shorthand.isEmpty()
                        ? parseGradientLayers(style.value("background-image"))
                        : shorthand
        );
    }

    /**
     * Returns the first supported linear gradient in the authored {@code background}
     * shorthand, falling back to {@code background-image} when the shorthand has no
     * supported gradient.
     */
    static Optional<CssLinearGradient.Spec> gradient(ComputedStyle style) {
        return gradients(style).authoredOrder().stream()
                .filter(LinearLayer.class::isInstance)
                .map(LinearLayer.class::cast)
                .map(LinearLayer::spec)
                .findFirst();
    }

    /** Returns the first supported radial gradient in authored order. */
    static Optional<CssRadialGradient.Spec> radialGradient(ComputedStyle style) {
        return gradients(style).authoredOrder().stream()
                .filter(RadialLayer.class::isInstance)
                .map(RadialLayer.class::cast)
                .map(RadialLayer::spec)
                .findFirst();
    }

    /** First top-level {@code url(...)} layer of {@code background-image}, or an empty string. */
    static String texture(ComputedStyle style) {
        for (String layer : layers(style.value("background-image"))) {
            String clean = layer.trim();
            // Case-insensitive prefix check. Returns the whole trimmed url(...) token, not the
            // path inside it.
            if (clean.regionMatches(true, 0, "url(", 0, 4)) return clean;
        }
        return "";
    }

    static boolean containsGradient(String raw) {
        for (String layer : layers(raw)) {
            String clean = layer.trim().toLowerCase(Locale.ROOT);
            if (clean.startsWith("linear-gradient(") || clean.startsWith("radial-gradient(")) {
                return true;
            }
        }
        return false;
    }

    private static List<GradientLayer> parseGradientLayers(String raw) {
        // Linear is tried before radial. Layers that are neither, such as colours or url() images,
        // are skipped and do not count toward the cap.
        ArrayList<GradientLayer> parsed = new ArrayList<>(Math.min(MAX_GRADIENT_LAYERS, 4));
        for (String layer : layers(raw)) {
            Optional<CssLinearGradient.Spec> linear = CssLinearGradient.parse(layer);
            if (linear.isPresent()) {
                parsed.add(new LinearLayer(linear.get()));
            } else {
                CssRadialGradient.parse(layer).map(RadialLayer::new).ifPresent(parsed::add);
            }

            // Stops once the eighth gradient is kept.
            if (parsed.size() == MAX_GRADIENT_LAYERS) break;
        }
        return List.copyOf(parsed);
    }

    private static List<String> layers(String raw) {
        String value = Objects.requireNonNullElse(raw, "").trim();
        if (value.isEmpty() || "none".equalsIgnoreCase(value)) return List.of();
        // Splits only on top-level commas, so commas inside gradient arguments stay within their
        // layer.
        return CssParser.splitTopLevel(value, ',');
    }

    sealed interface GradientLayer permits LinearLayer, RadialLayer {
    }

    record LinearLayer(CssLinearGradient.Spec spec) implements GradientLayer {
        LinearLayer {
            Objects.requireNonNull(spec, "spec");
        }
    }

    record RadialLayer(CssRadialGradient.Spec spec) implements GradientLayer {
        RadialLayer {
            Objects.requireNonNull(spec, "spec");
        }
    }

    /** Stores up to the first eight authored gradient layers in authored and paint order. */
    static final class GradientStack {
        private final List<GradientLayer> authoredOrder;
        private final List<GradientLayer> paintOrder;

        private GradientStack(List<GradientLayer> authoredOrder) {
            // Bounds again so the eight-layer limit holds for any list passed in, not only parser
            // output.
            List<GradientLayer> bounded = authoredOrder.size() <= MAX_GRADIENT_LAYERS
                    ? authoredOrder
                    : authoredOrder.subList(0, MAX_GRADIENT_LAYERS);
            this.authoredOrder = List.copyOf(bounded);

            // The first authored layer is on top, so painting runs in reverse order, bottom layer
            // first.
            ArrayList<GradientLayer> reversed = new ArrayList<>(bounded);
            Collections.reverse(reversed);
            paintOrder = List.copyOf(reversed);
        }

        /** First authored layer is topmost. */
        List<GradientLayer> authoredOrder() {
            return authoredOrder;
        }

        /** Last authored layer is bottom-most and therefore painted first. */
        List<GradientLayer> paintOrder() {
            return paintOrder;
        }

        boolean isEmpty() {
            return authoredOrder.isEmpty();
        }
    }
}
