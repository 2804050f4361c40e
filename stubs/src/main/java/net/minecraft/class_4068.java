// Stand-in for the game (Yarn: client.gui.Drawable), written from the mod's callers.
package net.minecraft;

@FunctionalInterface
public interface class_4068 {
    void method_25394(class_332 context, int mouseX, int mouseY, float delta); // render
}
