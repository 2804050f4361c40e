/*
 * Button drawn by RenrenixDesignRenderer with a tone and a selected flag; pressing it runs a
 * stored action.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.design.RenrenixDesignRenderer;
import fr.renrenix.rp.client.ui.design.UiRect;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4264;
import net.minecraft.class_6382;

public final class RenrenixDesignButton extends class_4264 {
    private final Runnable action;
    private final RenrenixDesignRenderer.ButtonTone tone;
    private boolean selected;

    public RenrenixDesignButton(UiRect bounds, class_2561 label, RenrenixDesignRenderer.ButtonTone tone, Runnable action) {
        // A null label becomes method_43473(); any other label passes through RpText.readable
        // first.
        super(bounds.x(), bounds.y(), bounds.width(), bounds.height(), label == null ? class_2561.method_43473() : RpText.readable(label));
        this.tone = tone == null ? RenrenixDesignRenderer.ButtonTone.SECONDARY : tone;
        // A null tone falls back to SECONDARY and a null action to a no-op, so pressing never
        // dereferences null.
        this.action = action == null ? () -> {
        } : action;
    }

    public RenrenixDesignButton selected(boolean selected) {
        this.selected = selected;
        return this;
    }

    @Override
    public void method_25306() {
        action.run();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Bounds are rebuilt from the current position and size on every frame, so moving or
        // resizing the widget is picked up. The flag set by selected(...) goes in as the last
        // ControlState argument.
        var bounds = new UiRect(method_46426(), method_46427(), method_25368(), method_25364());
        RenrenixDesignRenderer.drawButton(context, class_310.method_1551().field_1772, bounds,
                method_25369(), RenrenixDesignRenderer.ControlState.of(field_22763, method_49606(), method_25370(), false, selected), tone);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
