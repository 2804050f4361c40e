// Stand-in for the game (Yarn: server.world.ServerChunkManager), written from the mod's callers.
package net.minecraft;

/** The server world's chunks: all are loaded; saving is the world's persistent states. */
public class class_3215 extends class_2802 {
    private final class_3218 field_13945; // world
    public final class_3898 field_17254; // threadedAnvilChunkStorage
    private final class_7138 noiseConfig = new class_7138();

    public class_3215(class_3218 world) {
        this.field_13945 = world;
        this.field_17254 = new class_3898(world);
    }

    @Override public class_3218 method_16399() { return field_13945; } // getWorld

    public class_26 method_17981() { return field_13945.method_17983(); } // getPersistentStateManager

    public class_7138 method_41248() { return noiseConfig; } // getNoiseConfig

    public void method_14128(class_2338 pos) {} // markForUpdate

    public void method_17298(boolean flush) { field_13945.method_17983().method_125(); } // save
}
