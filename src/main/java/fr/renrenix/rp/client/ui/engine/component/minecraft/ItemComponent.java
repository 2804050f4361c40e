/*
 * Draws a class_1799 bound to the element, centred and scaled to fit its box. With slot set to
 * true it first draws a rounded frame and background, and it covers the box with a translucent
 * overlay when the locked attribute is present. Tooltips use the same bound value while hovered.
 * Any other bound value is replaced by class_1799.field_8037.
 */
package fr.renrenix.rp.client.ui.engine.component.minecraft;

import fr.renrenix.rp.client.ui.engine.component.UiComponent;
import fr.renrenix.rp.client.ui.engine.component.UiComponentContext;
import fr.renrenix.rp.client.ui.engine.render.CssColor;
import fr.renrenix.rp.client.ui.engine.render.ShapeRenderer;

import net.minecraft.class_1799;

/** Affiche une pile d'objets, éventuellement dans un emplacement encadré. */
public final class ItemComponent implements UiComponent {
    private final boolean slot;

    public ItemComponent(boolean slot) {
        this.slot = slot;
    }

    @Override
    public void render(UiComponentContext context) {
        // The frame is drawn before the early return below, so an empty slot still shows its
        // frame; both colours have their alpha multiplied by the element opacity.
        if (slot) {
            int background = CssColor.multiplyAlpha(0xB814101C, context.opacity());
            int border = CssColor.multiplyAlpha(0xFF8C7441, context.opacity());
            ShapeRenderer.roundedBorder(context.drawContext(), context.x(), context.y(), context.width(), context.height(), 3, 1, border, background);
        }
        class_1799 stack = stack(context);
        if (stack.method_7960()) {
            return;
        }
        // The scale uses an 18-unit reference: a 36×24 box gives 24 / 18 ≈ 1.33, and a 6×6 box
        // would give 0.33 but is raised to the 0.5 floor.
        float scale = (float) Math.max(0.50d, Math.min(context.width(), context.height()) / 18.0d);
        context.drawContext().method_51448().method_22903();
        context.drawContext().method_51448().method_22904(
                context.x() + context.width() / 2.0d,
                context.y() + context.height() / 2.0d,
                0.0d
        );
        context.drawContext().method_51448().method_22905(scale, scale, 1.0F);
        // Both draw calls use -8, -8 relative to the translated centre, so that offset is scaled
        // together with the stack.
        context.drawContext().method_51427(stack, -8, -8);
        context.drawContext().method_51431(context.textRenderer(), stack, -8, -8);
        context.drawContext().method_51448().method_22909();

        // Any locked value other than a case-insensitive "false", including an empty one, adds the
        // overlay.
        if (context.element().hasAttribute("locked") && !"false".equalsIgnoreCase(context.element().attribute("locked"))) {
            context.drawContext().method_25294(
                    context.x(),
                    context.y(),
                    context.x() + context.width(),
                    context.y() + context.height(),
                    0x66000000
            );
        }
    }

    @Override
    public void renderTooltip(UiComponentContext context) {
        // Only an explicit case-insensitive "false" turns the tooltip off; an absent attribute
        // leaves it on.
        if ("false".equalsIgnoreCase(context.element().attribute("tooltip"))) {
            return;
        }
        class_1799 stack = stack(context);
        if (context.hovered() && !stack.method_7960()) {
            context.drawContext().method_51446(context.textRenderer(), stack, context.mouseX(), context.mouseY());
        }
    }

    private static class_1799 stack(UiComponentContext context) {
        return context.boundValue() instanceof class_1799 item ? item : class_1799.field_8037;
    }
}
