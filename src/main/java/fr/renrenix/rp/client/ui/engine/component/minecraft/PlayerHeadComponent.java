/*
 * Draws a player head by stretching two 8×8 regions of a 64×64 skin texture over the element box:
 * first the region at (8, 8), then the region at (40, 8) on top of it. A texture submission is
 * recorded for each draw. The skin comes from a bound class_742, otherwise from the uuid attribute
 * looked up through client.method_1562(), otherwise from client.field_1724.
 */
package fr.renrenix.rp.client.ui.engine.component.minecraft;

import fr.renrenix.rp.client.ui.engine.component.UiComponent;
import fr.renrenix.rp.client.ui.engine.component.UiComponentContext;
import fr.renrenix.rp.client.ui.engine.render.UiRenderMetrics;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_640;
import net.minecraft.class_742;

/** Rend la tête avec la première couche de texture et son chapeau externe. */
public final class PlayerHeadComponent implements UiComponent {
    @Override
    public void render(UiComponentContext context) {
        class_2960 skin = resolveSkin(context);
        if (skin == null) {
            return;
        }
        context.drawContext().method_25293(skin, context.x(), context.y(), context.width(), context.height(), 8.0F, 8.0F, 8, 8, 64, 64);
        UiRenderMetrics.textureSubmission(skin);
        context.drawContext().method_25293(skin, context.x(), context.y(), context.width(), context.height(), 40.0F, 8.0F, 8, 8, 64, 64);
        UiRenderMetrics.textureSubmission(skin);
    }

    private static class_2960 resolveSkin(UiComponentContext context) {
        if (context.boundValue() instanceof class_742 player) {
            return player.method_3117();
        }

        String uuidValue = context.element().attribute("uuid").trim();
        if (!uuidValue.isEmpty() && context.client().method_1562() != null) {
            // A malformed uuid makes UUID.fromString throw, and an unknown one gives a null entry;
            // both cases fall through to the local player's skin.
            try {
                class_640 entry = context.client().method_1562().method_2871(UUID.fromString(uuidValue));
                if (entry != null) {
                    return entry.method_2968();
                }
            } catch (IllegalArgumentException ignored) {
                // UUID invalide : on se rabat sur le skin du joueur local.
            }
        }
        // With no local player either, null is returned and render draws nothing.
        return context.client().field_1724 == null ? null : context.client().field_1724.method_3117();
    }
}
