// Stand-in for Fabric API's runtime (fabric-model-loading-api-v1: ModelLoaderPluginContextImpl), written from the mod's callers.
package net.fabricmc.fabric.impl.client.model.loading;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelResolver;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1100;

/** The context the plugins of one model loader register on. */
public final class ModelLoaderPluginContextImpl implements ModelLoadingPlugin.Context {
    private final Event<ModelResolver> resolveModel = EventFactory.createArrayBacked(ModelResolver.class, resolvers -> context -> {
        for (ModelResolver resolver : resolvers) {
            class_1100 model = resolver.resolveModel(context);
            if (model != null) return model;
        }
        return null;
    });

    @Override
    public Event<ModelResolver> resolveModel() {
        return resolveModel;
    }
}
