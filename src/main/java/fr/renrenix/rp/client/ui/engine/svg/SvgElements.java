/*
 * Classifies element tag names after trimming and lower-casing them in the root locale, with null
 * treated as empty, so " SVG" counts as the root. The allowed and forbidden sets are separate, so
 * a tag in neither, such as "text", is neither allowed nor explicitly forbidden and callers must
 * decide how to treat it.
 */
package fr.renrenix.rp.client.ui.engine.svg;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class SvgElements {
    private static final Set<String> ALLOWED = Set.of("svg", "g", "path", "rect", "circle", "ellipse", "line", "polyline", "polygon");
    private static final Set<String> SHAPES = Set.of("path", "rect", "circle", "ellipse", "line", "polyline", "polygon");
    private static final Set<String> FORBIDDEN = Set.of("script", "style", "link", "foreignobject", "image", "use", "iframe", "object", "embed", "audio", "video", "canvas", "a");

    private SvgElements() {}
    public static boolean isRoot(String tag) { return "svg".equals(normalize(tag)); }
    public static boolean isAllowed(String tag) { return ALLOWED.contains(normalize(tag)); }
    public static boolean isShape(String tag) { return SHAPES.contains(normalize(tag)); }
    public static boolean isContainer(String tag) { String clean = normalize(tag); return "svg".equals(clean) || "g".equals(clean); }
    public static boolean isExplicitlyForbidden(String tag) { return FORBIDDEN.contains(normalize(tag)); }
    private static String normalize(String value) { return Objects.requireNonNullElse(value, "").trim().toLowerCase(Locale.ROOT); }
}
