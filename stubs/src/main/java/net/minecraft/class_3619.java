// Stand-in for the game (Yarn: block.piston.PistonBehavior), written from the mod's callers.
package net.minecraft;

public enum class_3619 {
    field_15974, // NORMAL
    field_15971, // DESTROY
    field_15972, // BLOCK
    field_15970, // IGNORE
    field_15973 // PUSH_ONLY
}
