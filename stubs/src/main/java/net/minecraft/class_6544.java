// Stand-in for the game (Yarn: world.biome.source.util.MultiNoiseUtil), written from the mod's callers.
package net.minecraft;

public class class_6544 {
    // world.biome.source.util.MultiNoiseUtil$MultiNoiseSampler (noise is not simulated)
    public static final class class_6552 {
    }
}
