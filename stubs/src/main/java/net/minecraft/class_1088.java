// Stand-in for the game (Yarn: client.render.model.ModelLoader), written from the mod's callers.
// No JSON models or block states are read (the client draws no models): its models are those that the model-loading
// plugins' resolvers give, as Fabric API asks them before the game's own loading.
package net.minecraft;

public class class_1088 {
    private final java.util.Map<class_2960, class_1100> field_5376 = new java.util.HashMap<>(); // unbakedModels
    private final net.fabricmc.fabric.impl.client.model.loading.ModelLoaderPluginContextImpl pluginContext =
            new net.fabricmc.fabric.impl.client.model.loading.ModelLoaderPluginContextImpl();

    /** Stand-in: made with the prepared plugins, which register on the loader's context at once, in order (Fabric API). */
    public class_1088(java.util.List<net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin> plugins) {
        for (net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin plugin : plugins) plugin.onInitializeModelLoader(pluginContext);
    }

    /** The model of the id, loaded once: the first resolver's answer, or null (the stand-in has no missing model). */
    public class_1100 method_4726(class_2960 id) { // getOrLoadModel
        return field_5376.computeIfAbsent(id, key -> pluginContext.resolveModel().invoker().resolveModel(() -> key));
    }
}
