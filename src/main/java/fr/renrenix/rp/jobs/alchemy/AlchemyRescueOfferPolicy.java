/*
 * Decides whether the alchemy rescue NPC may offer a stack. evaluate reduces the stack to an
 * OfferKind, a potion id and two flags: custom effects and extra tag keys. evaluateFacts then
 * applies its rules in a fixed order, so the first failing rule decides the result.
 */
package fr.renrenix.rp.jobs.alchemy;

import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_1802;

/** Decides which exact items the alchemy rescue NPC may offer. */
public final class AlchemyRescueOfferPolicy {
    private AlchemyRescueOfferPolicy() {}

    /**
     * The empty id covers an untagged potion, because evaluate passes "" when the stack has no
     * tag.
     */
    private static final Set<String> SIMPLE_POTIONS = Set.of(
            "", "minecraft:water", "minecraft:mundane", "minecraft:thick", "minecraft:awkward",
            "minecraft:healing", "minecraft:swiftness", "minecraft:fire_resistance",
            "minecraft:night_vision", "minecraft:water_breathing"
    );

    public enum Decision { ALLOWED, BUYBACK_FORBIDDEN, INVALID_ITEM, ADVANCED_ITEM_FORBIDDEN,
        ADVANCED_POTION_FORBIDDEN, CUSTOM_EFFECTS_FORBIDDEN, CUSTOM_DATA_FORBIDDEN }

    public static Decision evaluate(String variant, class_1799 stack) {
        if (stack == null || stack.method_7960()) return evaluateFacts(variant, OfferKind.EMPTY, "", false, false);
        // The tag flag is passed as extraData, so a glass bottle with any tag is rejected as
        // custom data.
        if (stack.method_31574(class_1802.field_8469)) return evaluateFacts(variant, OfferKind.GLASS_BOTTLE, "", false, stack.method_7985());
        if (!stack.method_31574(class_1802.field_8574)) return evaluateFacts(variant, OfferKind.OTHER, "", false, false);
        if (!stack.method_7985()) return evaluateFacts(variant, OfferKind.POTION, "", false, false);
        boolean customEffects = stack.method_7969().method_10545("CustomPotionEffects");
        // True when the tag has any key besides Potion and CustomPotionEffects; for example, a
        // healing potion with an extra display key gives CUSTOM_DATA_FORBIDDEN.
        boolean extraData = stack.method_7969().method_10541().stream()
                .anyMatch(key -> !"Potion".equals(key) && !"CustomPotionEffects".equals(key));
        return evaluateFacts(variant, OfferKind.POTION, stack.method_7969().method_10558("Potion"), customEffects, extraData);
    }

    static Decision evaluateFacts(String variant, OfferKind kind, String potionId, boolean customEffects, boolean extraData) {
        // The variant is checked first, so a valid potion offered as anything other than "sell"
        // still gives BUYBACK_FORBIDDEN.
        if (!"sell".equals(variant)) return Decision.BUYBACK_FORBIDDEN;
        if (kind == null || kind == OfferKind.EMPTY) return Decision.INVALID_ITEM;
        if (kind == OfferKind.GLASS_BOTTLE) return customEffects || extraData ? Decision.CUSTOM_DATA_FORBIDDEN : Decision.ALLOWED;
        if (kind != OfferKind.POTION) return Decision.ADVANCED_ITEM_FORBIDDEN;
        if (customEffects) return Decision.CUSTOM_EFFECTS_FORBIDDEN;
        if (extraData) return Decision.CUSTOM_DATA_FORBIDDEN;
        // A null id counts as "". For example, a "sell" offer of a POTION with id
        // "minecraft:strength" and no flags is not in the set, so it gives
        // ADVANCED_POTION_FORBIDDEN.
        return SIMPLE_POTIONS.contains(potionId == null ? "" : potionId)
                ? Decision.ALLOWED : Decision.ADVANCED_POTION_FORBIDDEN;
    }

    enum OfferKind { EMPTY, GLASS_BOTTLE, POTION, OTHER }
}
