// Stand-in for the game (Yarn: entity.ai.pathing.NavigationType), written from the mod's callers.
package net.minecraft;

public enum class_10 {
    field_50, // LAND
    field_48, // WATER
    field_51 // AIR
}
