// Stand-in for the game (Yarn: block.BlockRenderType), written from the mod's callers.
package net.minecraft;

public enum class_2464 {
    field_11455, // INVISIBLE
    field_11456, // ENTITYBLOCK_ANIMATED
    field_11458 // MODEL
}
