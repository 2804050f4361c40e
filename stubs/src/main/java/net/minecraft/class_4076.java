// Stand-in for the game (Yarn: util.math.ChunkSectionPos), written from the mod's callers.
package net.minecraft;

public class class_4076 {
    /** The chunk-section coordinate (16 blocks) of a block coordinate. */
    public static int method_18675(int coord) { return coord >> 4; } // getSectionCoord
}
