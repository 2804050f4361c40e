// Stand-in for Fabric API (fabric-rendering-v1: BlockEntityRendererRegistry), written from the mod's callers.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_5614;

public final class BlockEntityRendererRegistry {
    /** Renderer factories by block entity type. */
    public static final Map<class_2591<?>, class_5614<?>> FACTORIES = new LinkedHashMap<>();

    private BlockEntityRendererRegistry() {
    }

    public static <E extends class_2586> void register(class_2591<E> blockEntityType, class_5614<? super E> blockEntityRendererFactory) {
        FACTORIES.put(blockEntityType, blockEntityRendererFactory);
    }
}
