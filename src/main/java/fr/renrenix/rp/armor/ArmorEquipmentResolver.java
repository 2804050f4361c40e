/*
 * Decides which slot an item stack belongs in and whether it may occupy a requested slot. The
 * public methods take the preferred slot from class_1309.method_32326 and pass it to
 * package-private overloads holding the rules. A preferred slot passing method_46643 wins
 * outright. Otherwise the answer rests on whether the stack's modifiers include
 * class_5134.field_23724 or field_23725.
 */
package fr.renrenix.rp.armor;

import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1799;
import net.minecraft.class_5134;

public final class ArmorEquipmentResolver {
    /**
     * Fallback search order for resolveSlot: the first slot whose modifiers pass the capability
     * test is returned.
     */
    private static final List<class_1304> ARMOR_SLOTS = List.of(
        class_1304.field_6169,
        class_1304.field_6174,
        class_1304.field_6172,
        class_1304.field_6166
    );

    private ArmorEquipmentResolver() {
    }

    public static Optional<class_1304> resolveSlot(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return Optional.empty();
        }

        class_1304 preferredSlot = class_1309.method_32326(stack);
        // The predicate reads the stack's modifiers for each candidate slot, and runs only when
        // the preferred slot fails method_46643.
        return resolveSlot(preferredSlot, slot -> hasArmorCapability(stack.method_7926(slot)));
    }

    public static boolean supportsSlot(class_1799 stack, class_1304 slot, Multimap<class_1320, class_1322> attributes) {
        if (stack == null || stack.method_7960() || slot == null || !slot.method_46643()) {
            return false;
        }

        return supportsSlot(class_1309.method_32326(stack), slot, hasArmorCapability(attributes));
    }

    static Optional<class_1304> resolveSlot(class_1304 preferredSlot, Predicate<class_1304> armorCapability) {
        // Example: a stack whose preferred slot fails method_46643, with one of the two attributes
        // only in its field_6172 modifiers, resolves to field_6172.
        if (preferredSlot != null && preferredSlot.method_46643()) {
            return Optional.of(preferredSlot);
        }
        if (armorCapability == null) {
            return Optional.empty();
        }

        for (class_1304 slot : ARMOR_SLOTS) {
            if (armorCapability.test(slot)) {
                return Optional.of(slot);
            }
        }
        return Optional.empty();
    }

    /**
     * Nothing is searched here: with no valid preferred slot, a capable stack is accepted in any
     * requested slot that passes method_46643.
     */
    static boolean supportsSlot(class_1304 preferredSlot, class_1304 requestedSlot, boolean hasArmorCapability) {
        if (requestedSlot == null || !requestedSlot.method_46643()) {
            return false;
        }
        if (preferredSlot != null && preferredSlot.method_46643()) {
            return preferredSlot == requestedSlot;
        }
        return hasArmorCapability;
    }

    static boolean hasArmorCapability(Multimap<class_1320, class_1322> attributes) {
        return attributes != null && (
            attributes.containsKey(class_5134.field_23724) || attributes.containsKey(class_5134.field_23725)
        );
    }
}
