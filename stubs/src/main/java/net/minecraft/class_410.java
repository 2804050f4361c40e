// Stand-in for the game (Yarn: client.gui.screen.ConfirmScreen), written from the mod's callers.
package net.minecraft;

public class class_410 extends class_437 {
    protected final it.unimi.dsi.fastutil.booleans.BooleanConsumer field_2403; // callback
    private final class_2561 field_2401; // message

    public class_410(it.unimi.dsi.fastutil.booleans.BooleanConsumer callback, class_2561 title, class_2561 message) {
        super(title);
        this.field_2403 = callback;
        this.field_2401 = message;
    }

    @Override
    protected void method_25426() { // init
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.yes"), button -> field_2403.accept(true)).method_46434(field_22789 / 2 - 155, field_22790 / 6 + 96, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.no"), button -> field_2403.accept(false)).method_46434(field_22789 / 2 + 5, field_22790 / 6 + 96, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        context.method_27534(field_22793, field_22785, field_22789 / 2, 70, 0xFFFFFF);
        // The message is drawn as a single centred line; the game wraps a long message over
        // several lines and places the buttons below them.
        context.method_27534(field_22793, field_2401, field_22789 / 2, 90, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25422() { return false; } // shouldCloseOnEsc
}
