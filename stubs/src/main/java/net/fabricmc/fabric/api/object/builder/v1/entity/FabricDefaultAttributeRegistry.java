// Stand-in for Fabric API (fabric-object-builder-api-v1: FabricDefaultAttributeRegistry), written from the mod's callers.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_5132;

public final class FabricDefaultAttributeRegistry {
    /** Default attribute builders by entity type. */
    public static final Map<class_1299<?>, class_5132.class_5133> ATTRIBUTES = new LinkedHashMap<>();

    private FabricDefaultAttributeRegistry() {
    }

    public static void register(class_1299<? extends class_1309> type, class_5132.class_5133 builder) {
        ATTRIBUTES.put(type, builder);
    }
}
