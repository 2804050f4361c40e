/*
 * Builds texture paths for generated skill and aptitude glyphs and installs them into UI elements.
 * The element gets either a single img child or, when the caller reports the generated art
 * unavailable, a span positioned over one cell of a six-column legacy atlas. Each install records
 * its form in data-artwork-origin, which lets a repeat install skip the rebuild.
 */
package fr.renrenix.rp.client.ui;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.List;
import java.util.Map;

/**
 * Generated glyphs used for skill and aptitude presentation.
 */
public final class SkillRasterIcons {

    public static final int ICON_COUNT = SkillIconPainter.iconCount();

    private static final String BASE = "renrenix_rp:textures/gui/skills/generated/";
    private static final List<String> APTITUDES = List.of("strength", "resilience", "agility",
            "craft", "resource_efficiency", "support");

    private SkillRasterIcons() {}

    public static void install(UiElement target, int index) {
        installImage(target, skillSource(index));
    }

    /** Installs the generated glyph or, when it is unavailable, the legacy atlas cell. */
    public static void install(UiElement target, int index, boolean generatedAvailable) {
        if (generatedAvailable) {
            install(target, index);
            return;
        }
        if (target == null) return;
        // Out-of-range indices, negatives included, all map to cell 26.
        int cell = index >= 0 && index < ICON_COUNT ? index : 26; // fallback cell for unknown indices
        String key = Integer.toString(cell);
        // Skip when this element already shows the same atlas cell; the child count check catches
        // stale attributes whose span has been removed.
        if (target.attribute("data-artwork-origin").equals("legacy-atlas")
                && target.attribute("data-atlas-cell").equals(key)
                && target.childElements().size() == 1) {
            return;
        }
        // Background position steps by 20% per column and row of a six-wide grid, so cell 26 sits
        // at column 2 and row 4, giving "40% 80%".
        target.replaceChildren(new UiElement("span", Map.of(
                "class", "skill-raster-legacy",
                "aria-hidden", "true",
                "style", "background-position:" + (cell % 6) * 20 + "% " + (cell / 6) * 20 + "%;"), 0));
        target.setAttribute("data-artwork-origin", "legacy-atlas");
        target.setAttribute("data-atlas-cell", key);
    }

    public static void installAptitude(UiElement target, int index) {
        installImage(target, aptitudeSource(index));
    }

    public static String skillSource(int index) {
        return BASE + SkillIconPainter.iconFileName(index) + ".png";
    }

    public static String aptitudeSource(int index) {
        // Indices 6 to 8 map to standalone glyphs outside the aptitudes folder, and 0 to 5 use
        // APTITUDES. Any other index falls back to skillSource(-1), whose file name
        // SkillIconPainter decides.
        if (index == 6) return BASE + "heal.png";
        if (index == 7) return BASE + "orb.png";
        if (index == 8) return BASE + "feather.png";
        return index >= 0 && index < APTITUDES.size()
                ? BASE + "aptitudes/" + APTITUDES.get(index) + ".png"
                : skillSource(-1);
    }

    private static void installImage(UiElement target, String source) {
        if (target == null) return;
        List<UiElement> children = target.childElements();
        if (children.size() == 1
                && children.get(0).tagName().equals("img")
                && children.get(0).attribute("src").equals(source)) {
            return;
        }
        target.replaceChildren(new UiElement("img", Map.of(
                "src", source,
                "class", "skill-raster-image",
                "alt", "",
                "aria-hidden", "true"), 0));
        // Marking the origin and dropping data-atlas-cell makes a later legacy install rebuild
        // instead of matching stale atlas attributes.
        target.setAttribute("data-artwork-origin", "generated");
        target.removeAttribute("data-atlas-cell");
    }
}
