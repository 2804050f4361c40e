// Stand-in for the game (Yarn: world.WorldView), written from the mod's callers.
package net.minecraft;

public interface class_4538 extends class_1920, class_1941 {
    class_2791 method_8402(int chunkX, int chunkZ, class_2806 leastStatus, boolean create); // getChunk

    boolean method_8608(); // isClient

    int method_8624(class_2902.class_2903 heightmap, int x, int z); // getTopY

    int method_8594(); // getAmbientDarkness

    class_5455 method_30349(); // getRegistryManager

    class_7699 method_45162(); // getEnabledFeatures

    class_6880<class_1959> method_23753(class_2338 pos); // getBiome

    default class_2338 method_8598(class_2902.class_2903 heightmap, class_2338 pos) { // getTopPosition
        return new class_2338(pos.method_10263(), method_8624(heightmap, pos.method_10263(), pos.method_10260()), pos.method_10260());
    }

    default boolean method_22347(class_2338 pos) { return method_8320(pos).method_26215(); } // isAir

    default class_2791 method_22350(class_2338 pos) { return method_8392(pos.method_10263() >> 4, pos.method_10260() >> 4); } // getChunk

    default class_2791 method_8392(int chunkX, int chunkZ) { return method_8402(chunkX, chunkZ, class_2806.field_12803, true); } // getChunk

    default boolean method_22340(class_2338 pos) { return method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4); } // isChunkLoaded

    default boolean method_8393(int chunkX, int chunkZ) { return method_8402(chunkX, chunkZ, class_2806.field_12803, false) != null; } // isChunkLoaded

    /**
     * This stub gives a fixed 63 for every world, whereas in the game each world supplies its own
     * sea level.
     */
    default int method_8615() { return 63; } // getSeaLevel
}
