/*
 * Decides whether one SVG element may be compiled, returning a message to reject it or an empty
 * result to accept it. The tag is checked first, then each attribute in map iteration order, and
 * the first rule that fails gives the message.
 */
package fr.renrenix.rp.client.ui.engine.svg;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/** Structural SVG hardening: geometry only, no resources, scripts, events, URIs, or imports. */
public final class SvgSecurityPolicy {
    /**
     * Matches a value holding http:, https:, file:, data: or javascript: anywhere in it,
     * regardless of case and across line breaks.
     */
    private static final Pattern URI_SCHEME = Pattern.compile("(?is).*(?:https?|file|data|javascript):.*");

    private SvgSecurityPolicy() {}

    public static Optional<String> rejection(String tag, Map<String, String> attributes, boolean root) {
        String normalizedTag = Objects.requireNonNullElse(tag, "").toLowerCase(Locale.ROOT);
        // Because && binds tighter than ||, this rejects tags outside the allowed set, and the
        // root tag anywhere except the top.
        if (!SvgElements.isAllowed(normalizedTag) || !root && SvgElements.isRoot(normalizedTag)) {
            return Optional.of("Unsupported or forbidden SVG element <" + normalizedTag + ">");
        }
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            String name = Objects.requireNonNullElse(entry.getKey(), "").trim().toLowerCase(Locale.ROOT);
            String value = Objects.requireNonNullElse(entry.getValue(), "").trim();
            String normalized = value.toLowerCase(Locale.ROOT);
            // Matched by prefix alone, so any attribute name starting with "on" is refused.
            if (name.startsWith("on")) return Optional.of("SVG event handler attributes are forbidden: " + name);
            if (name.equals("href") || name.equals("xlink:href") || name.equals("src")) {
                return Optional.of("SVG resource references are forbidden: " + name);
            }
            // Applied to every attribute value, style included, before the style-specific check
            // below.
            if (normalized.contains("url(") || URI_SCHEME.matcher(normalized).matches()) {
                return Optional.of("SVG URLs are forbidden in attribute " + name);
            }
            if (name.equals("style") && (normalized.contains("@import") || normalized.contains("expression("))) {
                return Optional.of("Unsafe SVG inline style");
            }
        }
        return Optional.empty();
    }
}
