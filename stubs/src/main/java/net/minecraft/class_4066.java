// Stand-in for the game (Yarn: client.option.ParticlesMode), written from the mod's callers.
package net.minecraft;

public enum class_4066 {
    field_18197, // ALL
    field_18198, // DECREASED
    field_18199; // MINIMAL
}
