package fr.renrenix.rp.client.ui.engine.css;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** How far a style change reaches: nothing, repaint only, or a new layout. */
public enum StyleImpact {
    NONE,
    PAINT,
    LAYOUT;

    /**
     * Properties that neither layout nor content measurement read. Custom properties are paint-only
     * too: a var() they feed is already resolved into the property that uses it.
     */
    private static final Set<String> PAINT_ONLY = Set.of(
            "color", "opacity", "background", "background-color", "background-image",
            "background-position", "background-size", "background-repeat", "border-color",
            "border-top-color", "border-right-color", "border-bottom-color", "border-left-color",
            "box-shadow", "text-shadow", "outline", "outline-color", "outline-style", "outline-width",
            "outline-offset", "cursor", "pointer-events", "transition", "animation", "filter",
            "backdrop-filter", "fill", "fill-opacity", "stroke", "stroke-opacity", "caret-color",
            "accent-color", "text-decoration", "transform", "transform-origin");

    /**
     * Compares two passes over the given elements. No previous pass, a changed generated child
     * list, or a changed layout property gives LAYOUT.
     */
    public static StyleImpact between(ResolvedStyles previous, ResolvedStyles next, Iterable<UiElement> elements) {
        if (previous == null || next == null) return LAYOUT;
        StyleImpact impact = NONE;
        for (UiElement element : elements) {
            if (!previous.layoutChildren(element).equals(next.layoutChildren(element))) return LAYOUT;
            ComputedStyle before = previous.get(element);
            ComputedStyle after = next.get(element);
            if (before == after || before.values().equals(after.values())) continue;
            Set<String> properties = new HashSet<>(before.values().keySet());
            properties.addAll(after.values().keySet());
            for (String property : properties) {
                if (before.value(property).equals(after.value(property))) continue;
                if (!paintOnly(property)) return LAYOUT;
                impact = PAINT;
            }
        }
        return impact;
    }

    /**
     * A text change can move layout unless the element is not displayed, or is a non-inline box
     * whose width and height are both set independently of its content.
     */
    public static boolean textAffectsLayout(UiElement element, ComputedStyle style) {
        if (element == null || style == null) return true;
        String display = style.value("display");
        if ("none".equalsIgnoreCase(display)) return false;
        if (display.toLowerCase(Locale.ROOT).startsWith("inline")) return true;
        return !contentIndependent(style.value("width")) || !contentIndependent(style.value("height"));
    }

    private static boolean paintOnly(String property) {
        return property.startsWith("--") || property.startsWith("transition-") || property.startsWith("animation-")
                || PAINT_ONLY.contains(property);
    }

    private static boolean contentIndependent(String length) {
        String value = length.trim().toLowerCase(Locale.ROOT);
        return !value.isEmpty() && !"auto".equals(value) && !value.contains("content");
    }
}
