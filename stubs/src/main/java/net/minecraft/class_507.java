// Stand-in for the game (Yarn: client.gui.screen.recipebook.RecipeBookWidget), written from the mod's callers.
package net.minecraft;

public class class_507 {
    private boolean open;

    public boolean method_2605() { return open; } // isOpen

    public void method_2591() { open = !open; } // toggleOpen
}
