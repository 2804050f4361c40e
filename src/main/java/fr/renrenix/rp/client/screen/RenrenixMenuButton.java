/*
 * Menu button that eases a hover value each frame and draws itself through RenrenixMenuStyle in
 * either the normal or the connection style. Pressing plays the click sound, then runs the action.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.utils.RpText;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4264;
import net.minecraft.class_6382;

public class RenrenixMenuButton extends class_4264 {
    private final Runnable action;
    private final boolean danger;
    private final boolean connectionStyle;
    private float hoverProgress;
    /**
     * Defaults to false, so keyboard focus never shows as hover until withKeyboardNavigation
     * supplies another check.
     */
    private BooleanSupplier keyboardNavigation = () -> false;

    public RenrenixMenuButton(int x, int y, int width, int height, String label, Runnable action) {
        this(x, y, width, height, label, action, false, false);
    }

    public RenrenixMenuButton(int x, int y, int width, int height, String label, Runnable action, boolean danger) {
        this(x, y, width, height, label, action, danger, false);
    }

    private RenrenixMenuButton(int x, int y, int width, int height, String label, Runnable action, boolean danger, boolean connectionStyle) {
        super(x, y, width, height, connectionStyle ? RpText.uniform(label) : class_2561.method_43470(label));
        this.action = action;
        this.danger = danger;
        this.connectionStyle = connectionStyle;
    }

    public static RenrenixMenuButton connectionButton(int x, int y, int width, int height, String label, Runnable action) {
        return new RenrenixMenuButton(x, y, width, height, label, action, false, true);
    }

    public RenrenixMenuButton withKeyboardNavigation(BooleanSupplier keyboardNavigation) {
        this.keyboardNavigation = Objects.requireNonNull(keyboardNavigation);
        return this;
    }

    public boolean isFocusVisible() {
        // True only when the button is active and focused and the keyboard-navigation check
        // passes.
        return field_22763 && method_25370() && keyboardNavigation.getAsBoolean();
    }

    @Override
    public void method_25306() {
        ClientUiSounds.click();
        action.run();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // && binds tighter than ||, so a visible keyboard focus counts as hover even when the
        // pointer is outside. The box includes its left and top edges but not its right and bottom
        // edges.
        boolean hovered = mouseX >= method_46426() && mouseX < method_46426() + method_25368()
                && mouseY >= method_46427() && mouseY < method_46427() + method_25364() || isFocusVisible();
        float target = hovered && field_22763 ? 1.0F : 0.0F;
        // Moves 24% of the remaining distance per frame; from 0 towards 1 it goes to 0.24, then
        // 0.4224, and so on. Within 0.01 of the target it snaps there, so the value settles
        // exactly.
        hoverProgress += (target - hoverProgress) * 0.24F;
        if (Math.abs(target - hoverProgress) < 0.01F) hoverProgress = target;
        // The connection style ignores the danger flag.
        if (connectionStyle) RenrenixMenuStyle.drawConnectionButton(context, method_46426(), method_46427(), method_25368(), method_25364(), method_25369().getString(), hoverProgress, field_22763);
        else RenrenixMenuStyle.drawButton(context, method_46426(), method_46427(), method_25368(), method_25364(), method_25369().getString(), hoverProgress, field_22763, danger);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
