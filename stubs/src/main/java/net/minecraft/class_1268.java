// Stand-in for the game (Yarn: util.Hand), written from the mod's callers.
package net.minecraft;

public enum class_1268 {
    field_5808, // MAIN_HAND
    field_5810 // OFF_HAND
}
