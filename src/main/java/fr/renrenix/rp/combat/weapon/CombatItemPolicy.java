package fr.renrenix.rp.combat.weapon;

import fr.renrenix.rp.damage.CustomItemDamage;
import fr.renrenix.rp.items.RoleEquipmentRules;

import net.minecraft.class_1304;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_2960;
import net.minecraft.class_5134;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Liste explicite des items portés qu'Renrenix prend en compte comme items de combat.
 *
 * <p>Un item compte comme item de combat s'il porte le tag dédié, s'il est reconnu comme arme, s'il possède
 * une donnée de combat Renrenix ou, à défaut, s'il déclare des dégâts d'attaque en main principale.</p>
 */
public final class CombatItemPolicy {
    /**
     * The tag is data-driven, so items listed under renrenix_rp:combat_items count without code
     * changes.
     */
    private static final class_6862<class_1792> COMBAT_ITEMS = class_6862.method_40092(
            class_7924.field_41197,
            new class_2960("renrenix_rp", "combat_items")
    );

    private CombatItemPolicy() {}

    public static boolean isCombatItem(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        // Any single signal is enough. The attribute lookup below runs only when every one of
        // these fails.
        if (stack.method_31573(COMBAT_ITEMS)
                || stack.method_7909() instanceof class_1811
                || CustomWeaponProfile.isRanged(stack)
                || RoleEquipmentRules.isShield(stack)
                || RoleEquipmentRules.classify(stack) != RoleEquipmentRules.WeaponCategory.OTHER
                || CustomItemDamage.getRange(stack).isPresent()
                || CustomItemDamage.getCritical(stack).isPresent()
                || CustomWeaponProfile.range(stack).isPresent()
                || CustomWeaponProfile.attackSpeed(stack).isPresent()
                || CustomWeaponProfile.staminaCost(stack).isPresent()) {
            return true;
        }
        // If reading the modifiers throws a RuntimeException, the item counts as non-combat
        // instead of failing the caller.
        try {
            return stack.method_7926(class_1304.field_6173).containsKey(class_5134.field_23721);
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
