package fr.renrenix.rp.utils;

import net.minecraft.class_2338;
import net.minecraft.class_3218;

/** Vérifie si le chunk contenant une position est chargé, sans le charger. */
public final class LoadedChunkAccess {
    private LoadedChunkAccess() {
    }

    /**
     * A null world or position gives false.
     */
    public static boolean isLoaded(class_3218 world, class_2338 pos) {
        return world != null
            && pos != null
            && world.method_14178().method_12123(chunkCoordinate(pos.method_10263()), chunkCoordinate(pos.method_10260()));
    }

    /**
     * An arithmetic shift rounds down, so 17 gives 1, -1 gives -1, and -17 gives -2.
     */
    static int chunkCoordinate(int blockCoordinate) {
        return blockCoordinate >> 4;
    }
}
