/*
 * Renders a player preview for each UI element and keeps one CharacterPreviewState per element in
 * a WeakHashMap, so an entry can be dropped once its element is no longer strongly reachable. A
 * CharacterPreviewState passed as the bound value replaces the stored one, which lets callers
 * supply their own zoom and rotation. Left-button press, drag and release drive the state's drag
 * sequence only on rotatable elements, and wheel input changes zoom only on zoomable ones. Each
 * render fixes the entity's facing fields and then draws it at the frame's centre, baseline and
 * scale.
 */
package fr.renrenix.rp.client.ui.engine.component.minecraft;

import fr.renrenix.rp.client.ui.engine.component.UiComponent;
import fr.renrenix.rp.client.ui.engine.component.UiComponentContext;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_490;

import org.joml.Quaternionf;

/** Rendu d'un joueur à partir d'une entité de prévisualisation détachée. */
public final class PlayerComponent implements UiComponent {
    private final Map<UiElement, CharacterPreviewState> states = new WeakHashMap<>();

    @Override
    public void render(UiComponentContext context) {
        CharacterPreviewState state = state(context.element(), context.boundValue());
        // When the bound value is a CharacterPreviewState rather than a class_1657, resolveEntity
        // falls back to client.field_1724.
        class_1657 entity = state.resolveEntity(context.client(), context.boundValue());
        CharacterPreviewState.Frame frame = state.frame(context.x(), context.y(), context.width(), context.height());
        // A missing entity, or a box too small to give a positive scale, draws nothing.
        if (entity == null || frame.scale() <= 0) {
            return;
        }

        // The same 180 value goes into every facing field and the pitch is set to 0, so the drawn
        // pose never depends on values left there by earlier renders.
        float bodyYaw = 180.0F;
        entity.field_6283 = bodyYaw;
        entity.method_36456(bodyYaw);
        entity.method_36457(0.0F);
        entity.field_6259 = bodyYaw;
        entity.field_6241 = bodyYaw;

        // Retourne le modèle face à la caméra, puis applique la rotation choisie par glissement.
        Quaternionf modelPose = new Quaternionf()
            .rotateZ((float) Math.PI)
            .rotateY((float) Math.toRadians(state.rotationDegrees()));
        class_490.method_48472(
            context.drawContext(),
            frame.centerX(),
            frame.baseY(),
            frame.scale(),
            modelPose,
            new Quaternionf(),
            entity
        );
    }

    @Override
    public boolean mouseClicked(UiElement element, double mouseX, double mouseY, int button) {
        if (button != 0 || !booleanAttribute(element, "rotatable", false)) {
            return false;
        }
        // Input handlers pass null as the bound value, so they reuse the state that render stored
        // for the element or create a new one.
        state(element, null).beginDrag();
        return true;
    }

    @Override
    public boolean mouseDragged(UiElement element, double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // A drag rotates the model and counts as consumed only after a press that started a drag;
        // deltaY is ignored.
        return button == 0 && state(element, null).dragHorizontally(deltaX);
    }

    @Override
    public boolean mouseReleased(UiElement element, double mouseX, double mouseY, int button) {
        return button == 0 && state(element, null).endDrag();
    }

    @Override
    public void cancelPointer(UiElement element) {
        // This uses get instead of state(), so cancelling never creates a state for an element
        // that has none.
        CharacterPreviewState state = states.get(element);
        if (state != null) {
            state.cancelPointer();
        }
    }

    @Override
    public boolean mouseScrolled(UiElement element, double verticalAmount) {
        if (!booleanAttribute(element, "zoomable", false) || verticalAmount == 0.0d) {
            return false;
        }
        return state(element, null).zoomByWheel(verticalAmount);
    }

    private CharacterPreviewState state(UiElement element, Object boundValue) {
        // A supplied state overwrites the mapping on every call, so binding a different state
        // object takes effect on the next render.
        if (boundValue instanceof CharacterPreviewState supplied) {
            states.put(element, supplied);
            return supplied;
        }
        return states.computeIfAbsent(element, ignored -> new CharacterPreviewState());
    }

    private static boolean booleanAttribute(UiElement element, String name, boolean fallback) {
        if (!element.hasAttribute(name)) {
            return fallback;
        }
        String value = element.attribute(name);
        // A present attribute reads as true only when it is blank, "true" in any case, or "1"; the
        // fallback applies only when the attribute is absent, so rotatable="yes" reads as false.
        return value.isBlank() || "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
