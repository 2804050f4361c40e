// Stand-in for the game (Yarn: client.gui.Selectable), written from the mod's callers.
package net.minecraft;

public interface class_6379 {
}
