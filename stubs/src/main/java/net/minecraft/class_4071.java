// Stand-in for the game (Yarn: client.gui.screen.Overlay), written from the mod's callers.
package net.minecraft;

public abstract class class_4071 implements class_4068 {
    public boolean method_18640() { return true; } // pausesGame
}
