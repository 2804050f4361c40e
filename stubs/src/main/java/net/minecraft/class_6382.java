// Stand-in for the game (Yarn: client.gui.screen.narration.NarrationMessageBuilder), written from the mod's callers.
package net.minecraft;

public interface class_6382 {
}
