/*
 * Builds a vector scene once, when the class loads, and replays it through one shared batch on
 * every draw call. The scene is made of three path elements: a filled ivory shape and two gold
 * outlines. Their colors come from the overlay style constants, written as six-digit hex strings.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;
import fr.renrenix.rp.client.ui.engine.css.ResolvedStyles;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.render.svg.UiVectorBatch;
import fr.renrenix.rp.client.ui.engine.svg.SvgScene;
import fr.renrenix.rp.client.ui.engine.svg.SvgSceneCompiler;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_332;

/** Vector boat icon drawn inside the cinematic medallion. */
final class BoatCinematicIcon {
    private static final UiVectorBatch BATCH = new UiVectorBatch();
    private static final SvgScene SCENE = compile();

    private BoatCinematicIcon() {
    }

    static void draw(class_332 context, int centerX, int centerY) {
        context.method_51448().method_22903();
        try {
            // The scene is compiled into an 18 by 18 box, so moving by 9 on each axis centers it
            // on the given point. The call before the try is paired with the one in finally, so
            // the offset is undone even if drawing throws.
            context.method_51448().method_46416(centerX - 9, centerY - 9, 0F);
            BATCH.draw(context, SCENE);
        } finally {
            context.method_51448().method_22909();
        }
    }

    private static SvgScene compile() {
        UiElement root = new UiElement("svg", Map.of("viewBox", "0 0 24 24"), 0);
        IdentityHashMap<UiElement, ComputedStyle> styles = new IdentityHashMap<>();
        // Masking with 0x00FFFFFF drops the alpha byte, so %06x always yields exactly six hex
        // digits; for example, 0xFF123456 becomes "#123456".
        String gold = String.format("#%06x", CinematicOverlayStyle.GOLD & 0x00FFFFFF);
        String ivory = String.format("#%06x", CinematicOverlayStyle.TEXT & 0x00FFFFFF);
        path(root, styles, "M10 3L10 14L3 14Z M13 5L20 14L13 14Z", ivory, "none", "0");
        path(root, styles, "M11.5 2V16 M3 16H21L18 20H7Z", "none", gold, "1.5");
        path(root, styles, "M4 22Q6 20.5 8 22T12 22T16 22T20 22", "none", gold, "1.1");
        // Maps the 24 by 24 viewBox onto an 18 by 18 target at the origin, which is the size that
        // draw centers on.
        return new SvgSceneCompiler().compile(root, new ResolvedStyles(styles), 0, 0, 18, 18, 1);
    }

    /**
     * Each path gets its own style entry, keyed by element identity, with round caps and joins.
     * The filled shape passes stroke "none" and width "0".
     */
    private static void path(UiElement root, Map<UiElement, ComputedStyle> styles, String data,
            String fill, String stroke, String width) {
        UiElement element = new UiElement("path", Map.of("d", data), 0);
        root.appendChild(element);
        styles.put(element, new ComputedStyle(Map.of(
                "fill", fill,
                "stroke", stroke,
                "stroke-width", width,
                "stroke-linecap", "round",
                "stroke-linejoin", "round")));
    }
}
