// Stand-in for the game (Yarn: client.gui.screen.ingame.GenericContainerScreen), written from the host's needs: the
// screen of the generic 9xN screen handler types (a chest, an ender chest, a barrel, the mod's 9xN containers).
package net.minecraft;

public class class_476 extends class_465<class_1707> {
    public class_476(class_1707 handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
        this.field_2779 = 114 + handler.method_17388() * 18; // backgroundHeight, from the rows
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {} // drawBackground
}
