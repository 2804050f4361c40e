// Stand-in for the game (Yarn: potion.Potions), written from the mod's callers.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** The game's potions the mod reads, by id. */
public class class_1847 {
    static final Map<String, class_1842> BY_ID = new LinkedHashMap<>();
    public static final class_1842 field_8984 = register("empty", new class_1842("empty")); // EMPTY
    public static final class_1842 field_8991 = register("water", new class_1842("water")); // WATER

    private static class_1842 register(String id, class_1842 potion) {
        BY_ID.put("minecraft:" + id, potion);
        return potion;
    }
}
