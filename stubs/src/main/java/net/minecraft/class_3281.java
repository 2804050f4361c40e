// Stand-in for the game (Yarn: resource.ResourcePackCompatibility), written from the mod's callers.
package net.minecraft;

public enum class_3281 {
    field_14224 // COMPATIBLE
}
