// Stand-in for the game (Yarn: client.render.model.BakedModelManager), written from the mod's callers.
package net.minecraft;

public class class_1092 {
    private final java.util.Map<class_2960, class_1059> atlases = new java.util.HashMap<>();
    private class_1088 modelLoader;

    public class_1059 method_24153(class_2960 id) { return atlases.computeIfAbsent(id, class_1059::new); } // getAtlas

    public class_1087 method_4744() { return null; } // getMissingModel

    /**
     * Stand-in: its part of the client's resource load (Yarn: reload), without baking (the client draws no models): the
     * model-loading plugins prepared with the resource manager on the executor (Fabric API), then the model loader made
     * with them. A failed data loader fails the future and the models stay as they were.
     */
    public java.util.concurrent.CompletableFuture<Void> reload(class_3300 manager, java.util.concurrent.Executor executor) {
        return net.fabricmc.fabric.impl.client.model.loading.ModelLoadingPluginManager.preparePlugins(manager, executor)
                .thenAccept(plugins -> modelLoader = new class_1088(plugins));
    }

    /** Stand-in only: the model loader of the last resource load (null before it). */
    public class_1088 modelLoader() { return modelLoader; }
}
