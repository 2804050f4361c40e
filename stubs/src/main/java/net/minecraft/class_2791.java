// Stand-in for the game (Yarn: world.chunk.Chunk), written from the mod's callers.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/** A 16-wide column of the world: its position and its biomes (one per 4x4x4 cell, plains until set). */
public abstract class class_2791 implements class_1922 {
    protected final class_1923 field_34538; // pos
    private final Map<Long, class_6880<class_1959>> biomes = new HashMap<>();
    private boolean needsSaving;

    protected class_2791(class_1923 pos) { this.field_34538 = pos; }

    public class_1923 method_12004() { return field_34538; } // getPos

    public void method_12008(boolean needsSaving) { this.needsSaving = needsSaving; } // setNeedsSaving

    public boolean method_12044() { return needsSaving; } // needsSaving

    /** The biome of the cell at quart (block / 4) coordinates. */
    public class_6880<class_1959> method_16359(int biomeX, int biomeY, int biomeZ) { // getBiomeForNoiseGen
        class_6880<class_1959> biome = biomes.get(cell(biomeX, biomeY, biomeZ));
        return biome != null ? biome : class_1959.PLAINS;
    }

    /** Asks the supplier for the biome of every cell of the column. */
    public void method_38257(class_6780 biomeSupplier, class_6544.class_6552 sampler) { // populateBiomes
        int qx = field_34538.field_9181 << 2, qz = field_34538.field_9180 << 2;
        for (int y = method_31607() >> 2; y < method_31600() >> 2; y++) {
            for (int x = qx; x < qx + 4; x++) for (int z = qz; z < qz + 4; z++) {
                biomes.put(cell(x, y, z), biomeSupplier.method_38109(x, y, z, sampler));
            }
        }
    }

    public abstract void method_51525(Predicate<class_2680> predicate, BiConsumer<class_2338, class_2680> consumer); // forEachBlockMatchingPredicate

    public class_2806 method_12009() { return class_2806.field_12803; } // getStatus

    private static long cell(int x, int y, int z) { return class_2338.method_10064(x, y, z); }
}
