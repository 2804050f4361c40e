// Stand-in for the game (Yarn: world.gen.noise.NoiseConfig), written from the mod's callers.
package net.minecraft;

public final class class_7138 {
    private final class_6544.class_6552 multiNoiseSampler = new class_6544.class_6552();

    public class_6544.class_6552 method_42371() { return multiNoiseSampler; } // getMultiNoiseSampler
}
