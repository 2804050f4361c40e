// Stand-in for the game (Yarn: client.gui.screen.option.SimpleOptionsScreen), written from the mod's callers.
package net.minecraft;

public abstract class class_5500 extends class_4667 {
    protected final class_7172<?>[] field_26679; // options
    protected class_353 field_26681; // buttonList

    public class_5500(class_437 parent, class_315 gameOptions, class_2561 title, class_7172<?>[] options) {
        super(parent, gameOptions, title);
        this.field_26679 = options;
    }

    @Override
    protected void method_25426() { // init
        this.field_26681 = new class_353(field_22787, field_22789, field_22790, 32, field_22790 - 32, 25);
        field_26681.method_20408(field_26679);
        method_25429(field_26681);
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> method_25419()).method_46434(field_22789 / 2 - 100, field_22790 - 27, 200, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        // No screen background is drawn before the list here, unlike the game's options screen.
        field_26681.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 20, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
