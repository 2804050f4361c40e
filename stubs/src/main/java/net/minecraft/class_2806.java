// Stand-in for the game (Yarn: world.chunk.ChunkStatus), written from the mod's callers.
package net.minecraft;

/** How far a chunk is generated; only "full" exists here. */
public class class_2806 {
    public static final class_2806 field_12798 = new class_2806("empty"); // EMPTY
    public static final class_2806 field_12803 = new class_2806("full"); // FULL

    private final String id;

    private class_2806(String id) { this.id = id; }

    @Override public String toString() { return id; }
}
