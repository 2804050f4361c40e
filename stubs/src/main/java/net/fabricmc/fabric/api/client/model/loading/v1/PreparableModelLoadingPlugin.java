// Stand-in for Fabric API (fabric-model-loading-api-v1: PreparableModelLoadingPlugin), written from the mod's callers.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.class_3300;

@FunctionalInterface
public interface PreparableModelLoadingPlugin<T> {
    /** Registered loader and plugin pairs, in order (models are not baked here: rendering does nothing). */
    List<Object[]> REGISTERED = new ArrayList<>();

    static <T> void register(DataLoader<T> loader, PreparableModelLoadingPlugin<T> plugin) {
        REGISTERED.add(new Object[] {loader, plugin});
    }

    void onInitializeModelLoader(T data, ModelLoadingPlugin.Context pluginContext);

    @FunctionalInterface
    interface DataLoader<T> {
        CompletableFuture<T> load(class_3300 resourceManager, Executor executor);
    }
}
