// Stand-in for Fabric API (fabric-object-builder-api-v1: FabricModelPredicateProviderRegistry), written from the mod's callers.
// The game's ClampedModelPredicateProvider (never named by the mod) is the nested interface of the same name here.
package net.fabricmc.fabric.api.object.builder.v1.client.model;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_638;

public final class FabricModelPredicateProviderRegistry {
    /** Providers by item, then by predicate id. */
    public static final Map<class_1792, Map<class_2960, ClampedModelPredicateProvider>> PROVIDERS = new LinkedHashMap<>();

    private FabricModelPredicateProviderRegistry() {
    }

    public static void register(class_1792 item, class_2960 id, ClampedModelPredicateProvider provider) {
        PROVIDERS.computeIfAbsent(item, key -> new LinkedHashMap<>()).put(id, provider);
    }

    @FunctionalInterface
    public interface ClampedModelPredicateProvider {
        float unclampedCall(class_1799 stack, class_638 world, class_1309 entity, int seed);
    }
}
