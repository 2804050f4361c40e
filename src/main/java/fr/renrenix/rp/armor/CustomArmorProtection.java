/*
 * Stores an optional protection value on an item stack under ROOT_NBT_KEY, beside a DATA_VERSION
 * tag, and turns it into an attribute-modifier map. get and readProtection return the value only
 * when it is numeric, finite and within MIN_PROTECTION to MAX_PROTECTION, and when any version tag
 * present equals DATA_VERSION. set validates the value and writes both keys. reset removes them
 * and drops the compound once it is empty. overrideAttributes swaps every modifier of the armor
 * attribute for a single modifier that carries the value and a per-slot UUID.
 */
package fr.renrenix.rp.armor;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.UUID;

import net.minecraft.class_1304;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_5134;

public final class CustomArmorProtection {
    public static final String ROOT_NBT_KEY = "RenrenixRP";
    public static final String PROTECTION_NBT_KEY = "CustomArmorProtection";
    public static final String VERSION_NBT_KEY = "CustomArmorProtectionVersion";
    public static final int DATA_VERSION = 1;
    public static final double MIN_PROTECTION = 0.0;
    public static final double MAX_PROTECTION = 30.0;

    private static final String MODIFIER_NAME = "Renrenix armor protection";
    /**
     * One UUID per slot, made by name-based hashing of the slot's method_5923 string, so a slot
     * gets the same id on every run.
     */
    private static final Map<class_1304, UUID> MODIFIER_IDS = Map.of(
        class_1304.field_6166, stableModifierId(class_1304.field_6166),
        class_1304.field_6172, stableModifierId(class_1304.field_6172),
        class_1304.field_6174, stableModifierId(class_1304.field_6174),
        class_1304.field_6169, stableModifierId(class_1304.field_6169)
    );

    private CustomArmorProtection() {
    }

    public static OptionalDouble get(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return OptionalDouble.empty();
        }

        return readProtection(stack.method_7941(ROOT_NBT_KEY));
    }

    static OptionalDouble readProtection(class_2487 root) {
        // 99 matches any numeric NBT tag type
        if (root == null || !root.method_10573(PROTECTION_NBT_KEY, 99)) {
            return OptionalDouble.empty();
        }
        // Unlike CustomArmorDurability.read, a missing version tag is accepted. Only a version
        // that is present but non-numeric, or that differs, rejects the value.
        if (root.method_10545(VERSION_NBT_KEY)
            && (!root.method_10573(VERSION_NBT_KEY, 99)
                || root.method_10550(VERSION_NBT_KEY) != DATA_VERSION)) {
            return OptionalDouble.empty();
        }

        double protection = root.method_10574(PROTECTION_NBT_KEY);
        return isValid(protection) ? OptionalDouble.of(protection) : OptionalDouble.empty();
    }

    public static void set(class_1799 stack, double protection) {
        validateStackAndProtection(stack, protection);
        writeProtection(stack.method_7911(ROOT_NBT_KEY), protection);
    }

    static void writeProtection(class_2487 root, double protection) {
        if (root == null) {
            throw new IllegalArgumentException("Un conteneur NBT est requis.");
        }
        if (!isValid(protection)) {
            throw new IllegalArgumentException("La protection d'armure est hors limites.");
        }
        // The version is written with the value so that later reads pass the version check.
        root.method_10569(VERSION_NBT_KEY, DATA_VERSION);
        root.method_10549(PROTECTION_NBT_KEY, protection);
    }

    public static boolean reset(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }

        class_2487 root = stack.method_7941(ROOT_NBT_KEY);
        if (!removeProtection(root)) {
            return false;
        }

        // root is non-null here because removeProtection returned true. The compound goes only if
        // no other keys, such as durability, remain.
        if (root.method_33133()) {
            stack.method_7983(ROOT_NBT_KEY);
        }
        return true;
    }

    static boolean removeProtection(class_2487 root) {
        if (root == null || !root.method_10545(PROTECTION_NBT_KEY)) {
            return false;
        }

        root.method_10551(PROTECTION_NBT_KEY);
        root.method_10551(VERSION_NBT_KEY);
        return true;
    }

    /**
     * Bounds are inclusive: 0 and 30 are valid, 30.5 is not, and NaN and infinities are rejected
     * outright.
     */
    public static boolean isValid(double protection) {
        return Double.isFinite(protection) && protection >= MIN_PROTECTION && protection <= MAX_PROTECTION;
    }

    public static Multimap<class_1320, class_1322> overrideAttributes(
        Multimap<class_1320, class_1322> original,
        class_1304 slot,
        double protection
    ) {
        // The public entry always replaces class_5134.field_23724; the overload accepts any
        // attribute.
        return overrideAttributes(original, slot, protection, class_5134.field_23724);
    }

    static Multimap<class_1320, class_1322> overrideAttributes(
        Multimap<class_1320, class_1322> original,
        class_1304 slot,
        double protection,
        class_1320 armorAttribute
    ) {
        // Invalid input returns the original map itself, unchanged, so the caller keeps its
        // existing modifiers.
        if (original == null || slot == null || !slot.method_46643() || !isValid(protection) || armorAttribute == null) {
            return original;
        }

        // Every entry except those of armorAttribute is copied into a new immutable map; original
        // is only read.
        ImmutableMultimap.Builder<class_1320, class_1322> attributes = ImmutableMultimap.builder();
        for (Map.Entry<class_1320, class_1322> entry : original.entries()) {
            if (!armorAttribute.equals(entry.getKey())) {
                attributes.put(entry);
            }
        }

        // Exactly one modifier remains for armorAttribute, so the stored value replaces the item's
        // earlier modifiers for it instead of adding to them.
        attributes.put(armorAttribute, new class_1322(
            MODIFIER_IDS.get(slot),
            MODIFIER_NAME,
            protection,
            class_1322.class_1323.field_6328
        ));
        return attributes.build();
    }

    /**
     * Example: 3.0 prints as 3 and 2.50 as 2.5. toPlainString keeps small values such as 0.00001
     * out of exponent form.
     */
    public static String format(double value) {
        if (!Double.isFinite(value)) {
            return "?";
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static UUID stableModifierId(class_1304 slot) {
        return UUID.nameUUIDFromBytes(
            ("renrenix_rp:custom_armor/" + slot.method_5923()).getBytes(StandardCharsets.UTF_8)
        );
    }

    private static void validateStackAndProtection(class_1799 stack, double protection) {
        if (stack == null || stack.method_7960()) {
            throw new IllegalArgumentException("Une pièce d'armure non vide est requise.");
        }
        if (!isValid(protection)) {
            throw new IllegalArgumentException("La protection d'armure est hors limites.");
        }
    }
}
