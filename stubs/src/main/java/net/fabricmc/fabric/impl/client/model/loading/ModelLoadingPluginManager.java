// Stand-in for Fabric API's runtime (fabric-model-loading-api-v1: ModelLoadingPluginManager), written from the mod's callers.
package net.fabricmc.fabric.impl.client.model.loading;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.PreparableModelLoadingPlugin;
import net.minecraft.class_3300;

public final class ModelLoadingPluginManager {
    private ModelLoadingPluginManager() {
    }

    /**
     * At each resource load of the client: every registered data loader is started with the resource manager and the
     * executor; once all are done, the plugins to run when the model loader is made, in registration order, each with
     * its loader's data. A failed data loader fails the future.
     */
    public static CompletableFuture<List<ModelLoadingPlugin>> preparePlugins(class_3300 manager, Executor executor) {
        List<CompletableFuture<ModelLoadingPlugin>> futures = new ArrayList<>();
        for (PreparableModelLoadingPlugin.Registration<?> registration : PreparableModelLoadingPlugin.REGISTERED) {
            futures.add(prepare(registration, manager, executor));
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(done -> futures.stream().map(CompletableFuture::join).toList());
    }

    private static <T> CompletableFuture<ModelLoadingPlugin> prepare(PreparableModelLoadingPlugin.Registration<T> registration,
            class_3300 manager, Executor executor) {
        return registration.loader().load(manager, executor)
                .thenApply(data -> context -> registration.plugin().onInitializeModelLoader(data, context));
    }
}
