// Stand-in for the game (Yarn: client.render.entity.PlayerModelPart), written from the mod's callers.
package net.minecraft;

public enum class_1664 {
    field_7559, // CAPE
    field_7564, // JACKET
    field_7568, // LEFT_SLEEVE
    field_7570, // RIGHT_SLEEVE
    field_7566, // LEFT_PANTS_LEG
    field_7565, // RIGHT_PANTS_LEG
    field_7563; // HAT
}
