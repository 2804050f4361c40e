// Stand-in for Fabric API (fabric-model-loading-api-v1: PreparableModelLoadingPlugin), written from the mod's callers.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.class_3300;

@FunctionalInterface
public interface PreparableModelLoadingPlugin<T> {
    /** Registered loader and plugin pairs, in order; the client's resource load runs them (ModelLoadingPluginManager). */
    List<Registration<?>> REGISTERED = new ArrayList<>();

    static <T> void register(DataLoader<T> loader, PreparableModelLoadingPlugin<T> plugin) {
        REGISTERED.add(new Registration<>(loader, plugin));
    }

    void onInitializeModelLoader(T data, ModelLoadingPlugin.Context pluginContext);

    @FunctionalInterface
    interface DataLoader<T> {
        CompletableFuture<T> load(class_3300 resourceManager, Executor executor);
    }

    /** Stand-in only: one registered pair. */
    record Registration<T>(DataLoader<T> loader, PreparableModelLoadingPlugin<T> plugin) {
    }
}
