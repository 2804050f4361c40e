/*
 * Turns raw form-control attributes into a control kind, a button caption, a checked flag, a
 * clamped range value and pixel boxes for range and radio controls. Each method is static and
 * stands alone, but the `normalized` field that `range` returns is the value `rangeGeometry`
 * expects. Missing, blank or unparsable inputs never throw; each one falls back to a default.
 */
package fr.renrenix.rp.client.ui.engine.render;

import java.util.Locale;
import java.util.Objects;

/** Pure CSS geometry and semantics for form controls. */
public final class CssInputControlPaint {
    private CssInputControlPaint() {}

    public enum Kind {
        TEXTUAL, CHECKBOX, RADIO, RANGE, BUTTON_LIKE;

        /**
         * A null type reads as "text"; matching is trimmed and case-insensitive, so any unlisted
         * type, such as "email", becomes TEXTUAL.
         */
        public static Kind parse(String rawType) {
            return switch (Objects.requireNonNullElse(rawType, "text").trim().toLowerCase(Locale.ROOT)) {
                case "checkbox" -> CHECKBOX;
                case "radio" -> RADIO;
                case "range" -> RANGE;
                case "button", "submit", "reset" -> BUTTON_LIKE;
                default -> TEXTUAL;
            };
        }
    }


    /**
     * A non-empty value wins even when it is only spaces; otherwise submit and reset get a default
     * caption and every other type gets an empty label.
     */
    public static String buttonLabel(String rawType, String rawValue) {
        String value = Objects.requireNonNullElse(rawValue, "");
        if (!value.isEmpty()) return value;
        return switch (Objects.requireNonNullElse(rawType, "button").trim().toLowerCase(Locale.ROOT)) {
            case "submit" -> "Submit";
            case "reset" -> "Reset";
            default -> "";
        };
    }

    /**
     * The attribute's presence alone means checked, so a null or empty value is true; only
     * "false", "0" or "off" clear it.
     */
    public static boolean checkedAttribute(boolean checkedAttributePresent, String checkedAttribute) {
        if (!checkedAttributePresent) return false;
        String value = Objects.requireNonNullElse(checkedAttribute, "").trim();
        return !"false".equalsIgnoreCase(value) && !"0".equals(value) && !"off".equalsIgnoreCase(value);
    }

    /**
     * When the checked attribute is absent, the value attribute decides, and only true, 1, on or
     * checked count, so a value of "yes" gives false.
     */
    public static boolean checked(boolean checkedAttributePresent, String checkedAttribute, String valueAttribute) {
        if (checkedAttributePresent) return checkedAttribute(true, checkedAttribute);
        String value = Objects.requireNonNullElse(valueAttribute, "").trim();
        return "true".equalsIgnoreCase(value) || "1".equals(value) || "on".equalsIgnoreCase(value)
                || "checked".equalsIgnoreCase(value);
    }

    public record RangeState(double minimum, double maximum, double value, double normalized) {}
    /**
     * Defaults are min 0, max 100 and a value at the midpoint. Example: min "10", max "5" makes
     * max 110, because a maximum that is not above the minimum would zero the divisor; a missing
     * value then gives 60 and normalized 0.5, while "200" clamps to 110 and gives 1.0.
     */
    public static RangeState range(String rawMin, String rawMax, String rawValue) {
        double minimum = finite(rawMin, 0.0);
        double maximum = finite(rawMax, 100.0);
        if (maximum <= minimum) maximum = minimum + 100.0;
        double value = finite(rawValue, minimum + (maximum - minimum) * 0.5);
        value = Math.max(minimum, Math.min(maximum, value));
        return new RangeState(minimum, maximum, value, (value - minimum) / (maximum - minimum));
    }

    public record RangeGeometry(int trackX, int trackY, int trackWidth, int trackHeight,
                                int thumbX, int thumbY, int thumbSize, int filledWidth) {}
    /**
     * The track is inset by half a thumb on each side, so the thumb centre runs along trackWidth
     * and stays inside the box. Example: x 0, width 100, height 20, value 0.25 gives thumb 14,
     * track 4 high at x 7, y 8, width 86, thumb centre 29, thumbX 22, thumbY 3 and filledWidth 22.
     */
    public static RangeGeometry rangeGeometry(int x, int y, int width, int height, double normalizedValue) {
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        int thumbSize = Math.max(6, Math.min(14, safeHeight));
        int trackHeight = Math.max(2, Math.min(4, safeHeight / 3));
        int trackX = x + thumbSize / 2;
        int trackWidth = Math.max(1, safeWidth - thumbSize);
        int trackY = y + (safeHeight - trackHeight) / 2;
        double clean = Math.max(0.0, Math.min(1.0, normalizedValue));
        int thumbCenter = trackX + (int) Math.round(trackWidth * clean);
        return new RangeGeometry(trackX, trackY, trackWidth, trackHeight,
                thumbCenter - thumbSize / 2, y + (safeHeight - thumbSize) / 2,
                thumbSize, Math.max(0, thumbCenter - trackX));
    }

    public record RadioGeometry(int x, int y, int size, int borderWidth, int dotX, int dotY, int dotSize) {}
    /**
     * The shorter side sets a centred square with a 1–2 px border and a centred dot of about 45%
     * of its size. Example: size 10 gives border 2, dot 5 and a dot offset of 2.
     */
    public static RadioGeometry radioGeometry(int x, int y, int width, int height) {
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        int size = Math.min(safeWidth, safeHeight);
        int left = x + (safeWidth - size) / 2;
        int top = y + (safeHeight - size) / 2;
        int borderWidth = Math.max(1, Math.min(2, size / 4));
        int dotSize = Math.max(1, Math.min(size, (int) Math.round(size * 0.45)));
        return new RadioGeometry(left, top, size, borderWidth, left + (size - dotSize) / 2, top + (size - dotSize) / 2, dotSize);
    }

    /**
     * Null, blank, unparsable, NaN and infinite text all yield the fallback.
     */
    private static double finite(String raw, double fallback) {
        try {
            double parsed = Double.parseDouble(Objects.requireNonNullElse(raw, "").trim());
            return Double.isFinite(parsed) ? parsed : fallback;
        } catch (NumberFormatException ignored) { return fallback; }
    }
}
