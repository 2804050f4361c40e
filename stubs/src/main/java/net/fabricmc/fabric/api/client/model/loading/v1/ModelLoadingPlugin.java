// Stand-in for Fabric API (fabric-model-loading-api-v1: ModelLoadingPlugin), written from the mod's callers.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ModelLoadingPlugin {
    void onInitializeModelLoader(Context pluginContext);

    interface Context {
        /** Resolvers are asked in registration order; the first non-null model wins. */
        Event<ModelResolver> resolveModel();
    }
}
