// Stand-in for the game (Yarn: util.Unit), written from the mod's callers.
package net.minecraft;

public enum class_3902 {
    field_17274 // INSTANCE
}
