// Stand-in for the game (Yarn: client.gui.screen.ingame.ScreenHandlerProvider), written from the mod's callers.
package net.minecraft;

public interface class_3936<T extends class_1703> {
    T method_17577(); // getScreenHandler
}
