// Stand-in for Fabric API (fabric-rendering-v1: BuiltinItemRendererRegistry), written from the mod's callers.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1935;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;

/**
 * Fabric API makes this an interface; this stub is a class whose registered renderers sit in a
 * public map.
 */
public final class BuiltinItemRendererRegistry {
    public static final BuiltinItemRendererRegistry INSTANCE = new BuiltinItemRendererRegistry();

    /** Renderers by item. */
    public final Map<class_1792, DynamicItemRenderer> renderers = new LinkedHashMap<>();

    private BuiltinItemRendererRegistry() {
    }

    public void register(class_1935 item, DynamicItemRenderer renderer) {
        class_1792 key = item.method_8389();
        if (renderers.putIfAbsent(key, renderer) != null) {
            throw new IllegalArgumentException("Item " + key + " already has a builtin renderer!");
        }
    }

    @FunctionalInterface
    public interface DynamicItemRenderer {
        void render(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay);
    }
}
