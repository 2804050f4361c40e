// Stand-in for the game (Yarn: client.gui.screen.DeathScreen), written from the mod's callers.
package net.minecraft;

public class class_418 extends class_437 {
    private final class_2561 field_2450; // message
    private final boolean field_18974; // isHardcore

    public class_418(class_2561 message, boolean isHardcore) {
        super(class_2561.method_43471("deathScreen.title"));
        this.field_2450 = message;
        this.field_18974 = isHardcore;
    }

    @Override
    public boolean method_25422() { return false; } // shouldCloseOnEsc
}
