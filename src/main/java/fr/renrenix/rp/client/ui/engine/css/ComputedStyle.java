/*
 * Holds a fixed map of CSS property names to their string values and offers typed lookups that
 * fall back to a default. Every lookup trims and lowercases the requested name, so map keys must
 * already be stored in that form to be found.
 */
package fr.renrenix.rp.client.ui.engine.css;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Immutable set of computed property values. */
public final class ComputedStyle {
    private final Map<String, String> values;

    public ComputedStyle(Map<String, String> values) {
        // Map.copyOf gives an unmodifiable copy and throws on null keys or values.
        this.values = Map.copyOf(new LinkedHashMap<>(values));
    }

    public String value(String property) {
        // A missing property reads as "", which the typed getters below treat as absent.
        return values.getOrDefault(normalize(property), "");
    }

    /** Returns the value with custom property references resolved. */
    public String resolvedValue(String property) {
        // Hands the raw value and the whole map to StyleResolver, so var() style references can
        // find other properties in this style.
        return StyleResolver.resolveVariables(value(property), values, 0);
    }

    public String value(String property, String fallback) {
        String value = value(property);
        return value.isBlank() ? fallback : value;
    }

    public boolean is(String property, String value) {
        // A null expected value is compared as "", so it matches a property that is absent.
        return value(property).equalsIgnoreCase(Objects.requireNonNullElse(value, ""));
    }

    public double number(String property, double fallback) {
        String raw = value(property);
        // Blank but non-empty text is not caught here and falls to the parse, which returns the
        // fallback; "abc" also gives the fallback.
        if (raw.isEmpty()) {
            return fallback;
        }
        try {
            return Double.parseDouble(raw);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    public int integer(String property, int fallback) {
        String raw = value(property);
        if (raw.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    public Map<String, String> values() {
        return values;
    }

    private static String normalize(String property) {
        return Objects.requireNonNullElse(property, "").trim().toLowerCase(Locale.ROOT);
    }
}
