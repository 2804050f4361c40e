// Stand-in for the game (Yarn: entity.MovementType), written from the mod's callers.
package net.minecraft;

public enum class_1313 {
    field_6308 // SELF
}
