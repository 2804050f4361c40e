/*
 * Subclass of a vanilla button that keeps the inherited action handling but replaces its drawing
 * with RenrenixNativePainter: a themed body, then a centred 13-pixel label. The height comes from
 * the control-height-comfort design token rather than from the caller, and the label goes through
 * RpText.readable first. A focus ring is requested only when field_22763 is set, method_25370
 * returns true and the keyboardNavigation supplier reports true.
 */
package fr.renrenix.rp.client.ui.components;

import fr.renrenix.rp.client.ui.theme.RenrenixUiTokens;
import fr.renrenix.rp.utils.RpText;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** Themed button keeping vanilla keyboard and action behaviour. */
public class RenrenixNativeButton extends class_4185 {

    private final boolean primary;
    private final BooleanSupplier keyboardNavigation;

    public RenrenixNativeButton(int x, int y, int width, String label, class_4185.class_4241 action) {
        this(x, y, width, label, action, false);
    }

    public RenrenixNativeButton(int x, int y, int width, String label, class_4185.class_4241 action,
                                 boolean primary) {
        // The default supplier always returns false, so buttons built this way never show the
        // focus ring.
        this(x, y, width, label, action, primary, () -> false);
    }

    public RenrenixNativeButton(int x, int y, int width, String label, class_4185.class_4241 action,
                                 boolean primary, BooleanSupplier keyboardNavigation) {
        super(x, y, width, RenrenixUiTokens.pixels("control-height-comfort"),
                RpText.readable(label), action, field_40754);
        this.primary = primary;
        // A null supplier fails here at construction rather than later during rendering.
        this.keyboardNavigation = Objects.requireNonNull(keyboardNavigation);
    }

    public boolean isFocusVisible() {
        return field_22763 && method_25370() && keyboardNavigation.getAsBoolean();
    }

    @Override protected void method_48579(class_332 context, int mouseX, int mouseY,
                                          float delta) {
        // Arguments map field_22763 to the painter's active flag and method_49606 to its hovered
        // flag.
        RenrenixNativePainter.button(context, method_46426(), method_46427(), field_22758,
                field_22759, primary, field_22763, method_49606(), isFocusVisible());
        // The label is vertically centred for a 13-pixel line, so a height of 20 gives an offset
        // of 3; inactive buttons use the muted text colour.
        RenrenixNativePainter.centered(context, class_310.method_1551().field_1772,
                method_25369().getString(), method_46426() + field_22758 / 2,
                method_46427() + (field_22759 - 13) / 2, 13,
                field_22763 ? "text" : "text-muted");
    }
}
