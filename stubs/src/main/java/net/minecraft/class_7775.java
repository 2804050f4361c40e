// Stand-in for the game (Yarn: client.render.model.Baker), written from the mod's callers.
package net.minecraft;

public interface class_7775 {
}
