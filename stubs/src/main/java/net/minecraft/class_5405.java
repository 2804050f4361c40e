// Stand-in for the game (Yarn: client.gui.screen.DialogScreen), written from the mod's callers.
package net.minecraft;

public class class_5405 extends class_437 {
    public class_5405(class_2561 title) {
        super(title);
    }
}
