// Stand-in for the game (Yarn: client.input.CursorMovement), written from the mod's callers.
package net.minecraft;

public enum class_7533 {
    field_39535, // ABSOLUTE
    field_39536, // RELATIVE
    field_39537; // END
}
