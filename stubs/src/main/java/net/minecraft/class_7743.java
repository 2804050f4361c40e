// Stand-in for the game (Yarn: client.gui.screen.ingame.AbstractSignEditScreen), written from the mod's callers.
package net.minecraft;

public abstract class class_7743 extends class_437 {
    protected class_7743(class_2561 title) {
        super(title);
    }

    @Override
    protected void method_25426() {} // init: the sign's lines are edited with keys here, no widgets
}
