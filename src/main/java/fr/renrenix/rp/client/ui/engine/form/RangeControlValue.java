/*
 * Turns a horizontal pointer position over a range control into the string value for that control.
 * The minimum, maximum and step are parsed with defaults of 0, 100 and 1. The pointer is mapped to
 * a 0–1 ratio across the content box, snapped to a step grid anchored at the minimum, clamped, and
 * formatted without trailing zeros.
 */
package fr.renrenix.rp.client.ui.engine.form;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Resolves pointer positions into native-like numeric values for AST range
 * controls.
 */
public final class RangeControlValue {
    private RangeControlValue() {
    }

    public static String fromPointer(String rawMinimum, String rawMaximum, String rawStep, double contentX, double contentWidth, double pointerX) {
        double minimum = finiteDouble(rawMinimum, 0.0D);
        double maximum = finiteDouble(rawMaximum, 100.0D);
        // Reversed bounds are swapped rather than rejected, so a minimum of 10 and a maximum of 0
        // behaves as 0..10.
        if (maximum < minimum) {
            double swap = minimum;
            minimum = maximum;
            maximum = swap;
        }
        // A missing, zero or negative step is floored to a tiny positive step, so the division
        // below never divides by zero and never flips direction.
        double step = Math.max(0.000001D, finiteDouble(rawStep, 1.0D));
        double ratio = contentWidth <= 0.0D
                ? 0.0D
                : Math.max(0.0D, Math.min(1.0D, (pointerX - contentX) / contentWidth));
        double raw = minimum + ratio * (maximum - minimum);
        // Snapping counts whole steps from the minimum. With min 0, max 10, step 3 and raw 8.9,
        // round(2.97) is 3 steps, giving 9. A step that lands past the maximum is pulled back by
        // the clamp on the next line.
        double value = minimum + Math.round((raw - minimum) / step) * step;
        value = Math.max(minimum, Math.min(maximum, value));
        return format(value);
    }

    private static String format(double value) {
        // Values within 1e-9 of an integer print as a whole number, which hides floating-point
        // noise such as 2.9999999999.
        if (Math.abs(value - Math.rint(value)) < 0.000000001D) return Long.toString(Math.round(value));
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static double finiteDouble(String raw, double fallback) {
        try {
            double value = Double.parseDouble(Objects.requireNonNullElse(raw, "").trim());
            return Double.isFinite(value) ? value : fallback;
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }
}
