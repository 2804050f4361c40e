/*
 * Records one block of a camp template: its position, block id, property values as strings, and a
 * whitelisted subset of block-entity NBT. capture builds a record from a live block. state()
 * rebuilds the block state from the stored strings and throws when the registry cannot resolve
 * them. matchesOwned compares a live block with the record through CampPolicy.sameStructure,
 * passing along whether the block entity still holds items or has work running.
 */
package fr.renrenix.rp.camp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1263;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/** Entrée enregistrée pour un bloc du modèle. */
public final class CampBlock {
    /**
     * These are stored exactly as passed to capture; nothing in this class shifts them.
     */
    public int x; public int y; public int z;
    public String block = "";
    /**
     * The LinkedHashMap keeps properties in the order method_28501 returned them, so repeated
     * saves produce the same order.
     */
    public Map<String, String> properties = new LinkedHashMap<>();
    /**
     * This stays empty unless at least one whitelisted NBT key was present; otherwise it holds the
     * string form of the compound built from those keys.
     */
    public String decoration = "";

    public static CampBlock capture(class_2680 state, class_2586 entity, int x, int y, int z) {
        CampBlock result = new CampBlock();
        result.x = x; result.y = y; result.z = z;
        result.block = class_7923.field_41175.method_10221(state.method_26204()).toString();
        for (class_2769<?> property : state.method_28501()) result.properties.put(property.method_11899(), value(state, property));

        if (entity != null) {
            class_2487 nbt = entity.method_38244();
            class_2487 safe = new class_2487();
            // Only these keys are kept, so inventory contents are not stored. Each value goes
            // through method_10707 before it is inserted into the new compound.
            for (String key : List.of("CustomName", "front_text", "back_text", "SkullOwner", "Patterns", "Base", "Color")) {
                if (nbt.method_10545(key)) safe.method_10566(key, nbt.method_10580(key).method_10707());
            }
            if (!safe.method_33133()) result.decoration = safe.method_10714();
        }
        return result;
    }

    private static <T extends Comparable<T>> String value(class_2680 state, class_2769<T> property) {
        // This generic helper ties the wildcard property to its value type so method_11901 can
        // turn the current value into the string kept in properties.
        return property.method_11901(state.method_11654(property));
    }

    public class_2680 state() {
        class_2960 id = class_2960.method_12829(block);
        // A malformed id, for which method_12829 returns null, and an id missing from the registry
        // both throw. Callers must therefore expect IllegalStateException.
        if (id == null || !class_7923.field_41175.method_10250(id)) throw new IllegalStateException("Missing camp block " + block);
        class_2680 state = class_7923.field_41175.method_10223(id).method_9564();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            class_2769<?> property = state.method_26204().method_9595().method_11663(entry.getKey());
            if (property == null) throw new IllegalStateException("Unknown camp property " + entry.getKey());
            // Properties are applied one at a time starting from the default state. A name the
            // block lacks throws above, and a value the property cannot parse throws from
            // orElseThrow in with.
            state = with(state, property, entry.getValue());
        }
        return state;
    }

    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String value) {
        return state.method_11657(property, property.method_11900(value).orElseThrow());
    }

    public static boolean hasItems(class_2586 entity) {
        if (entity == null) return false;
        // A non-empty class_1263 answers at once. Otherwise the saved NBT is scanned, which also
        // covers entities that store items without being a class_1263.
        if (entity instanceof class_1263 container && !container.method_5442()) return true;
        return containsItems(entity.method_38244());
    }

    public static boolean hasWork(class_2586 entity) {
        if (entity == null) return false;
        class_2487 nbt = entity.method_38244();
        // Both capitalisations are checked. Any listed numeric key above zero counts as work, so
        // CookTime 40 returns true while CookTime 0 does not.
        for (String key : List.of("BurnTime", "CookTime", "BrewTime", "burn_time", "cook_time", "brew_time", "Progress", "progress")) {
            // 99 : toute étiquette numérique
            if (nbt.method_10573(key, 99) && nbt.method_10574(key) > 0) return true;
        }
        return false;
    }

    public boolean matchesOwned(class_2680 actual, class_2586 entity) {
        Map<String, String> actualProperties = new LinkedHashMap<>();
        for (class_2769<?> property : actual.method_28501()) actualProperties.put(property.method_11899(), value(actual, property));
        // The final argument is true only when the entity holds no items and has no running work.
        // A null entity gives true.
        return CampPolicy.sameStructure(block, properties, class_7923.field_41175.method_10221(actual.method_26204()).toString(), actualProperties, !hasItems(entity) && !hasWork(entity));
    }

    static boolean containsItems(class_2520 value) {
        if (value instanceof class_2487 tag) {
            // A compound with an id or item key plus a Count or count key counts as an item stack.
            // Otherwise the check recurses into every child compound and list and stops at the
            // first hit; other tag types give false.
            if ((tag.method_10545("id") || tag.method_10545("item")) && (tag.method_10545("Count") || tag.method_10545("count"))) return true;
            for (String key : tag.method_10541()) if (containsItems(tag.method_10580(key))) return true;
        } else if (value instanceof class_2499 list) {
            for (class_2520 child : list) if (containsItems(child)) return true;
        }
        return false;
    }
}
