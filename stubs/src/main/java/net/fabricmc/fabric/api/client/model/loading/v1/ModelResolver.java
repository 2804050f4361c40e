// Stand-in for Fabric API (fabric-model-loading-api-v1: ModelResolver), written from the mod's callers.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.class_1100;
import net.minecraft.class_2960;

/** Gives the model for an id, or null to leave it to the next resolver. */
@FunctionalInterface
public interface ModelResolver {
    class_1100 resolveModel(Context context);

    interface Context {
        class_2960 id();
    }
}
