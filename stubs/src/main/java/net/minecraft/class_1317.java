// Stand-in for the game (Yarn: entity.SpawnRestriction), written from the mod's callers.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Where each entity type may spawn naturally (none registered here: no restriction). */
public class class_1317 {
    private static final Map<class_1299<?>, class_1317.class_1319> LOCATIONS = new HashMap<>();

    public static class_1317.class_1319 method_6159(class_1299<?> type) { return LOCATIONS.getOrDefault(type, class_1317.class_1319.field_6319); } // getLocation

    public static <T extends class_1297> boolean method_20638(class_1299<T> type, class_5425 world, class_3730 spawnReason, class_2338 pos, class_5819 random) { return true; } // canSpawn

    // entity.SpawnRestriction$Location
    public enum class_1319 {
        field_6317, // ON_GROUND
        field_6318, // IN_WATER
        field_23221, // IN_LAVA
        field_6319 // NO_RESTRICTIONS
    }
}
