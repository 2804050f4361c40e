// Stand-in for the game (Yarn: client.gui.screen.ingame.AnvilScreen), written from the mod's callers.
package net.minecraft;

public class class_471 extends class_465<class_1706> {
    private class_342 field_2821; // nameField

    public class_471(class_1706 handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {} // drawBackground
}
