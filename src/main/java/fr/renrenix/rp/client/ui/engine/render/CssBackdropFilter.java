/*
 * Reduces a backdrop-filter value to one blur radius in pixels and adjusts it for the effects
 * mode. parse accepts only a lone blur(Npx), requestedRadius maps no match to zero, and
 * effectiveRadius caps the radius, lowering it further in reduced mode and dropping it in off
 * mode.
 */
package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.ui.engine.config.UiEffectsMode;
import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;

import java.util.Locale;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deliberately narrow {@code backdrop-filter: blur()} parser.
 *
 * <p>Only blur is supported. Other filter functions yield no radius, and the
 * radius is clamped to {@link #MAX_RADIUS}.
 */
public final class CssBackdropFilter {
    public static final double MAX_RADIUS = 12.0D;
    public static final double REDUCED_RADIUS = 3.0D;

    private static final Pattern BLUR =
            Pattern.compile("^blur\\(\\s*([0-9]+(?:\\.[0-9]+)?)px\\s*\\)$", Pattern.CASE_INSENSITIVE);

    private CssBackdropFilter() {
    }

    public static OptionalDouble parse(String raw) {
        String value = Objects.requireNonNullElse(raw, "").trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty() || value.equals("none")) return OptionalDouble.empty();

        Matcher matcher = BLUR.matcher(value);
        if (!matcher.matches()) return OptionalDouble.empty();
        try {
            double radius = Double.parseDouble(matcher.group(1));
            // A zero radius such as blur(0px) counts as no blur.
            if (!Double.isFinite(radius) || radius <= 0.0D) return OptionalDouble.empty();
            // Example: blur(20px) gives 12.
            return OptionalDouble.of(Math.min(MAX_RADIUS, radius));
        } catch (NumberFormatException exception) {
            return OptionalDouble.empty();
        }
    }

    public static double requestedRadius(ComputedStyle style) {
        return parse(Objects.requireNonNull(style, "style").value("backdrop-filter"))
                .orElse(0.0D);
    }

    public static double effectiveRadius(double requested, UiEffectsMode mode) {
        if (requested <= 0.0D || mode == UiEffectsMode.OFF) return 0.0D;
        double bounded = Math.min(MAX_RADIUS, requested);
        // Example: a requested 8 gives 3 in REDUCED mode and stays 8 in any other mode except OFF.
        return mode == UiEffectsMode.REDUCED ? Math.min(REDUCED_RADIUS, bounded) : bounded;
    }
}
