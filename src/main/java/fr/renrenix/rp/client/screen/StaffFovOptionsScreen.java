/*
 * Screen built on class_5500 that offers only the option returned by gameOptions.method_41808(),
 * under the title "Champ de vision", and stays usable only while
 * FirstPersonModeLock.activeStaffMode() is true. The init, tick, render, mouse-click, mouse-drag
 * and key handlers first call retainAccess, and they reach the superclass only when it returns
 * true. On init and on every frame, updateCompactFont restyles the title and the widgets with a
 * font chosen by CompactNativeText.usesBitmap.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.FirstPersonModeLock;
import fr.renrenix.rp.client.font.CompactNativeText;
import fr.renrenix.rp.client.font.UniformFontSelector;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_315;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5500;
import net.minecraft.class_7172;

public final class StaffFovOptionsScreen extends class_5500 {
    public StaffFovOptionsScreen(class_437 parent, class_315 gameOptions) {
        super(parent, gameOptions, class_2561.method_43470("Champ de vision"),
            new class_7172[] {gameOptions.method_41808()});
    }

    /**
     * When the mode is off it returns false and, if this screen is client.field_1755, calls
     * method_25419. The callers then skip the superclass, so no rendering or input reaches the
     * option.
     */
    private boolean retainAccess() {
        if (FirstPersonModeLock.activeStaffMode()) {
            return true;
        }
        if (field_22787 != null && field_22787.field_1755 == this) {
            method_25419();
        }
        return false;
    }

    @Override
    protected void method_25426() {
        if (retainAccess()) {
            super.method_25426();
            updateCompactFont();
        }
    }

    @Override
    public void method_25393() {
        if (retainAccess()) {
            super.method_25393();
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!retainAccess()) {
            return;
        }
        // The font is reapplied every frame before drawing, so labels follow a change in the
        // usesBitmap result without a new init.
        updateCompactFont();
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /** Applies the compact font to the title and option widgets. */
    private void updateCompactFont() {
        if (field_22787 == null) {
            return;
        }
        // usesBitmap applied to the value from method_4495 selects BITMAP; otherwise DEFAULT_FONT
        // is used.
        class_2960 font = CompactNativeText.usesBitmap(field_22787.method_22683().method_4495())
            ? CompactNativeText.BITMAP
            : UniformFontSelector.DEFAULT_FONT;
        // Only a class_5250 title has its style replaced in place; any other title keeps its font.
        if (field_22785 instanceof class_5250 mutableTitle) {
            mutableTitle.method_10862(mutableTitle.method_10866().method_27704(font));
        }
        // Each class_339 child gets a copy of its label made with method_27661 with the font
        // applied, and that copy is set back on the widget.
        for (class_364 child : method_25396()) {
            if (child instanceof class_339 button) {
                button.method_25355(button.method_25369().method_27661()
                    .method_27694(style -> style.method_27704(font)));
            }
        }
        // The controls held in field_26681 are looked up once per option in field_26679, and any
        // option without a control is skipped.
        if (field_26681 != null) {
            for (class_7172<?> option : field_26679) {
                class_339 control = field_26681.method_31046(option);
                if (control != null) {
                    control.method_25355(control.method_25369().method_27661()
                        .method_27694(style -> style.method_27704(font)));
                }
            }
        }
    }

    /**
     * The && short-circuits, so the superclass handler runs only while access holds, and the event
     * reports unhandled otherwise.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return retainAccess() && super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button,
                                double deltaX, double deltaY) {
        return retainAccess() && super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return retainAccess() && super.method_25404(keyCode, scanCode, modifiers);
    }
}
