// Stand-in for Fabric API (fabric-renderer-api-v1: model.FabricBakedModel), written from the mod's callers.
// In the real API the game's baked model (class_1087) implements this interface.
package net.fabricmc.fabric.api.renderer.v1.model;

public interface FabricBakedModel {
    /** True when the model renders through the vanilla path only. */
    default boolean isVanillaAdapter() {
        return true;
    }
}
