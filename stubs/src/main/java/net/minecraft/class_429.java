// Stand-in for the game (Yarn: client.gui.screen.option.OptionsScreen), written from the mod's callers.
package net.minecraft;

public class class_429 extends class_437 {
    private final class_437 field_2501; // parent
    private final class_315 field_2502; // settings

    public class_429(class_437 parent, class_315 gameOptions) {
        super(class_2561.method_43471("options.title"));
        this.field_2501 = parent;
        this.field_2502 = gameOptions;
    }

    @Override
    public void method_25419() { field_22787.method_1507(field_2501); } // close
}
