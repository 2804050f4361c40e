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

    /** The block's state goes to every player of the world (each watches every chunk here). */
    public void method_14128(class_2338 pos) { // markForUpdate
        for (class_3222 player : field_13945.method_18456()) player.field_13987.method_14364(new class_2626(field_13945, pos));
    }

    public void method_17298(boolean flush) { field_13945.method_17983().method_125(); } // save
}
