// Stand-in for the game (Yarn: client.gui.screen.GameMenuScreen), written from the mod's callers.
package net.minecraft;

public class class_433 extends class_437 {
    private final boolean field_19319; // showMenu

    public class_433(boolean showMenu) {
        super(showMenu ? class_2561.method_43471("menu.game") : class_2561.method_43471("menu.paused"));
        this.field_19319 = showMenu;
    }
}
