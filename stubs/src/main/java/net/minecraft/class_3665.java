// Stand-in for the game (Yarn: client.render.model.ModelBakeSettings), written from the mod's callers.
package net.minecraft;

public interface class_3665 {
    default boolean method_3512() { return false; } // isUvLocked
}
