// Stand-in for the game (Yarn: world.biome.source.BiomeSupplier), written from the mod's callers.
package net.minecraft;

@FunctionalInterface
public interface class_6780 {
    class_6880<class_1959> method_38109(int x, int y, int z, class_6544.class_6552 noise); // getBiome
}
