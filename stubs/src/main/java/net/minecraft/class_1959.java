// Stand-in for the game (Yarn: world.biome.Biome), written from the mod's callers.
package net.minecraft;

/** A biome; only its identity is used. */
public final class class_1959 {
    /** The biome of every cell that was never set (the game's plains). */
    static final class_6880<class_1959> PLAINS = new class_6880.class_6883<>(class_1972.field_9451, new class_1959());

    /** The plains biome value (what the server registers under class_1972.field_9451). */
    public static class_1959 plains() { return PLAINS.comp_349(); }

}
