// Stand-in for the game (Yarn: client.gui.screen.DisconnectedScreen), written from the mod's callers.
package net.minecraft;

/**
 * This screen has no button; the game's screen adds one that returns to the parent.
 */
public class class_419 extends class_437 {
    private final class_2561 field_2457; // reason
    private final class_437 field_2456; // parent

    public class_419(class_437 parent, class_2561 title, class_2561 reason) {
        super(title);
        this.field_2456 = parent;
        this.field_2457 = reason;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        context.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 20, 0xAAAAAA);
        context.method_27534(field_22793, field_2457, field_22789 / 2, field_22790 / 2, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25422() { return false; } // shouldCloseOnEsc
}
