/*
 * Turns a value and a maximum into a fill fraction between 0 and 1 and passes it, together with
 * the box and opacity, to RenrenixProgressRenderer.draw.
 */
package fr.renrenix.rp.client.ui.engine.component.minecraft;

import fr.renrenix.rp.client.ui.RenrenixProgressRenderer;
import fr.renrenix.rp.client.ui.engine.component.UiComponent;
import fr.renrenix.rp.client.ui.engine.component.UiComponentContext;

/** Rend une jauge à partir d'une valeur numérique rapportée à un maximum. */
public final class ProgressComponent implements UiComponent {
    @Override
    public void render(UiComponentContext context) {
        double maximum = parse(context.element().attribute("max"), 1.0d);
        // A bound Number takes priority over the value attribute; attributes that fail to parse
        // fall back to a maximum of 1 and a value of 0.
        double value = context.boundValue() instanceof Number number
                ? number.doubleValue()
                : parse(context.element().attribute("value"), 0.0d);
        // A maximum of zero or less gives an empty bar instead of dividing by it; for example,
        // value 150 with maximum 100 clamps to 1.0, and value -5 clamps to 0.0.
        double progress = maximum <= 0.0d ? 0.0d : Math.max(0.0d, Math.min(1.0d, value / maximum));
        RenrenixProgressRenderer.draw(
                context.drawContext(),
                context.x(),
                context.y(),
                context.width(),
                context.height(),
                (float) progress,
                context.opacity()
        );
    }

    /**
     * Any text that Double.parseDouble rejects, such as "abc", yields the fallback given by the
     * caller.
     */
    private static double parse(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }
}
