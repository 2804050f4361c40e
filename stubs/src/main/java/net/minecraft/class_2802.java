// Stand-in for the game (Yarn: world.chunk.ChunkManager), written from the mod's callers.
package net.minecraft;

public abstract class class_2802 implements AutoCloseable {
    public abstract class_1922 method_16399(); // getWorld

    public boolean method_12123(int x, int z) { return true; } // isChunkLoaded

    @Override public void close() {}
}
