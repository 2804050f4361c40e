/*
 * Decides which repair material the chipped anvil needs for a stack and builds the repaired copy,
 * holding no state. createResult asks requiredMaterial for the material and rejects the offered
 * stack unless matches accepts it. It then lowers the copy's damage by repairAmount.
 * requiredMaterial tries its rules in a fixed order: wand tiers, then item tags, then the
 * RoleEquipmentRules category, then armor, shield and name checks, and the first rule that applies
 * wins.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.magic.MagicTier;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;

import net.minecraft.class_1738;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/** Repair rules for the chipped anvil. */
public final class ChippedAnvilRepairPolicy {
    public static final double REPAIR_FRACTION = 0.40D;

    public enum Material { NONE, FORGE_STONE, CORD, ARCANE_STONE }

    private ChippedAnvilRepairPolicy() {}

    /**
     * Any failed check returns class_1799.field_8037 and leaves both inputs untouched. The
     * material stack is only compared here, never altered, and one call restores at most one
     * repair step.
     */
    public static class_1799 createResult(class_1799 target, class_1799 material) {
        Material requiredMaterial = requiredMaterial(target);
        if (requiredMaterial == Material.NONE || !matches(material, requiredMaterial)
                || target.method_7919() <= 0 || !target.method_7963()) {
            return class_1799.field_8037;
        }

        class_1799 repaired = target.method_7972();
        repaired.method_7939(1);
        // Example: damage 70 of maximum 100 gives a repair of 40, so the copy ends at 30; Math.max
        // keeps the result from dropping below zero.
        int repairedDamage = Math.max(0, target.method_7919()
                - repairAmount(target.method_7919(), target.method_7936()));
        repaired.method_7974(repairedDamage);
        return repaired;
    }

    /**
     * Order matters: an item tagged for both cord and forge stone gets CORD because that tag is
     * tested first, and the arcane-stone tag beats every category rule.
     */
    public static Material requiredMaterial(class_1799 target) {
        if (target == null || target.method_7960()) {
            return Material.NONE;
        }
        // Wands are decided here, before the general repairability check, so an indestructible
        // tier yields NONE even when method_7963 is true.
        if (target.method_7909() instanceof MagicWandItem) {
            MagicTier tier = MagicWandItem.getTier(target);
            return tier.isIndestructible() || !target.method_7963()
                    ? Material.NONE : Material.ARCANE_STONE;
        }
        if (!target.method_7963()) {
            return Material.NONE;
        }
        if (target.method_31573(RepairTags.ARCANE_STONE_TARGETS)) return Material.ARCANE_STONE;

        RoleEquipmentRules.WeaponCategory category = RoleEquipmentRules.classify(target);
        if (category == RoleEquipmentRules.WeaponCategory.MAGIC_WAND) return Material.ARCANE_STONE;
        if (target.method_31573(RepairTags.CORD_TARGETS)) return Material.CORD;
        if (target.method_31573(RepairTags.FORGE_STONE_TARGETS)) return Material.FORGE_STONE;

        Material categoryRule = materialForCategory(category);
        if (categoryRule != Material.NONE) return categoryRule;
        // This is the last resort for items no tag or category covered: class_1738 instances,
        // shields and items whose id or class name reads like armor all take FORGE_STONE.
        return target.method_7909() instanceof class_1738
                || RoleEquipmentRules.isShield(target)
                || looksLikeModdedArmor(target)
                        ? Material.FORGE_STONE : Material.NONE;
    }

    /**
     * Categories not listed, ALL among them, fall to the default branch and take FORGE_STONE; only
     * OTHER and null give NONE.
     */
    static Material materialForCategory(RoleEquipmentRules.WeaponCategory category) {
        if (category == null) return Material.NONE;
        return switch (category) {
            case MAGIC_WAND -> Material.ARCANE_STONE;
            case BOW, CROSSBOW -> Material.CORD;
            case OTHER -> Material.NONE;
            default -> Material.FORGE_STONE;
        };
    }

    /**
     * One repair covers 40% of the maximum rounded up, never below 1 and never more than the
     * damage left. A maximum of 3 gives ceil(1.2) = 2, a maximum of 1 still gives 1, and zero or
     * negative inputs give 0.
     */
    public static int repairAmount(int currentDamage, int maximumDamage) {
        if (currentDamage <= 0 || maximumDamage <= 0) return 0;
        int perMaterial = Math.max(1, (int) Math.ceil(maximumDamage * REPAIR_FRACTION));
        return Math.min(currentDamage, perMaterial);
    }

    /**
     * Each material accepts exactly one ModItems item. NONE never matches, which is what makes
     * createResult reject items that have no repair rule.
     */
    public static boolean matches(class_1799 stack, Material material) {
        if (stack == null || stack.method_7960() || material == null) return false;
        return switch (material) {
            case FORGE_STONE -> stack.method_31574(ModItems.PIERRE_DE_FORGE);
            case CORD -> stack.method_31574(ModItems.CORDE_REPARATION);
            case ARCANE_STONE -> stack.method_31574(ModItems.PIERRE_ARCANIQUE);
            case NONE -> false;
        };
    }

    static boolean looksLikeArmorDescriptor(String itemPath, String className) {
        // Camel-case splitting runs before normalize lowercases the text, since the split needs
        // the capitals. For example, path "iron_chestplate" with class "ModArmorItem" becomes
        // "iron chestplate mod armor item", which matches on "armor" and "chestplate".
        String descriptor = normalize((itemPath == null ? "" : itemPath)
                + " " + splitCamelCase(className)).replace('_', ' ').replace('-', ' ');
        return containsAny(descriptor, "armor", "armour", "helmet", "chestplate", "leggings", "boots",
                "armure", "casque", "heaume", "plastron", "cuirasse", "jambiere", "bottes");
    }

    private static boolean looksLikeModdedArmor(class_1799 stack) {
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        return looksLikeArmorDescriptor(id == null ? "" : id.method_12832(),
                stack.method_7909().getClass().getSimpleName());
    }
    private static class_6862<class_1792> tag(String path) {
        return class_6862.method_40092(class_7924.field_41197, new class_2960("renrenix_rp", path));
    }

    private static String splitCamelCase(String value) {
        return value == null ? "" : value.replaceAll("([a-z0-9])([A-Z])", "$1 $2");
    }

    /**
     * NFD splits accented letters into a base letter plus a combining mark, and \p{M} drops the
     * marks, so "jambière" becomes "jambiere" and can match the needle list.
     */
    private static String normalize(String value) {
        String plain = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return plain.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean containsAny(String descriptor, String... needles) {
        return Arrays.stream(needles).anyMatch(descriptor::contains);
    }

    /**
     * Holder class: the three tag keys, all in the renrenix_rp namespace via tag, are built on
     * first access to RepairTags.
     */
    private static final class RepairTags {
        private static final class_6862<class_1792> FORGE_STONE_TARGETS =
                tag("repairable_with_forge_stone");
        private static final class_6862<class_1792> CORD_TARGETS =
                tag("repairable_with_cord");
        private static final class_6862<class_1792> ARCANE_STONE_TARGETS =
                tag("repairable_with_arcane_stone");
    }
}
