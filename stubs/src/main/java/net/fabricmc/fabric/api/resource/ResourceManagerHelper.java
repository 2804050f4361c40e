// Stand-in for Fabric API (fabric-resource-loader-v0: ResourceManagerHelper), written from the mod's callers.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3264;

public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new HashMap<>();
    /** Built-in packs that were found in their mod, by id. */
    public static final Map<class_2960, ResourcePackActivationType> BUILTIN_PACKS = new LinkedHashMap<>();

    /** Reload listeners of this resource type, in registration order. */
    public final List<IdentifiableResourceReloadListener> reloadListeners = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static synchronized ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, key -> new ResourceManagerHelper());
    }

    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        for (IdentifiableResourceReloadListener known : reloadListeners) {
            if (known.getFabricId().equals(listener.getFabricId())) {
                throw new RuntimeException("Tried to register resource reload listener " + listener.getFabricId() + " twice!");
            }
        }
        reloadListeners.add(listener);
    }

    /** True when the mod holds the pack folder resourcepacks/PATH; the pack is then kept with its activation. */
    public static boolean registerBuiltinResourcePack(class_2960 id, ModContainer container, class_2561 displayName,
            ResourcePackActivationType activationType) {
        if (container.findPath("resourcepacks/" + id.method_12832()).isEmpty()) return false;
        BUILTIN_PACKS.put(id, activationType);
        return true;
    }
}
