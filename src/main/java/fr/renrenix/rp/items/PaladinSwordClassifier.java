/*
 * Decides whether an item stack may be used as a Paladin sword in two stages: a chain of rejection
 * checks, then a final call to PaladinMagicPolicy.acceptsSword. The checks are, in order: the
 * item's class, the NON_SWORDS tags, RoleEquipmentRules, and word matching on the registry path
 * and class names through explicitlyNonSword. Each check runs only while none before it has fired.
 * The tag sets come from commonTags and are kept in the nested Tags holder.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.magic.PaladinMagicPolicy;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1766;
import net.minecraft.class_1787;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_1820;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_2960;
import net.minecraft.class_3489;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/** Decides whether an item stack counts as a sword for the Paladin. */
public final class PaladinSwordClassifier {
    /**
     * Tokens are matched whole after explicitlyNonSword splits the text, so "axe" matches
     * "iron_axe" but not "waxed". Accents are stripped first, so the accentless forms here also
     * catch accented names.
     */
    private static final Set<String> NON_SWORD_TOKENS = Set.of(
            "pickaxe", "pickaxes", "pioche", "pioches",
            "hoe", "hoes", "houe", "houes",
            "axe", "axes", "hache", "haches", "battleaxe", "greataxe", "waraxe", "tomahawk",
            "shovel", "shovels", "spade", "pelle", "pelles",
            "hammer", "hammers", "warhammer", "marteau", "marteaux",
            "mace", "maces", "maul", "massue", "morningstar",
            "bow", "bows", "longbow", "shortbow",
            "crossbow", "crossbows", "arbalete", "arc",
            "shield", "shields", "bouclier", "pavois", "targe",
            "dagger", "daggers", "dague", "dagues",
            "knife", "knives", "poignard", "dirk", "stiletto", "tanto",
            "spear", "spears", "trident", "tridents", "lance", "pike", "pique", "javelin", "javelot", "halberd", "hallebarde",
            "wand", "wands", "staff", "staves", "baton", "sceptre",
            "shears", "scythe", "sickle", "sickletool");

    private PaladinSwordClassifier() {}

    /** Returns whether this stack may satisfy a Paladin sword requirement. */
    public static boolean isSword(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        class_1792 item = stack.method_7909();
        boolean nonSword = item instanceof class_1766
                || item instanceof class_1753
                || item instanceof class_1764
                || item instanceof class_1819
                || item instanceof class_1835
                || item instanceof class_1787
                || item instanceof class_1820
                || item instanceof MagicWandItem;
        // Any tag of the stack found in NON_SWORDS rejects it, e.g. c:tools/daggers or
        // forge:weapons/spears.
        nonSword = nonSword || stack.method_40133().anyMatch(Tags.NON_SWORDS::contains);
        nonSword = nonSword || RoleEquipmentRules.isDagger(stack) || RoleEquipmentRules.isShield(stack);
        if (!nonSword) {
            // Only SWORD and OTHER let the stack continue, so any other RoleEquipmentRules
            // category rejects it even without a matching tag.
            RoleEquipmentRules.WeaponCategory category = RoleEquipmentRules.classify(stack);
            nonSword = category != RoleEquipmentRules.WeaponCategory.SWORD
                    && category != RoleEquipmentRules.WeaponCategory.OTHER;
        }
        if (!nonSword) {
            class_2960 id = class_7923.field_41178.method_10221(item);
            nonSword = explicitlyNonSword(id == null ? "" : id.method_12832(), "");
            // Walk the item class hierarchy looking for a non-sword word in the class names.
            Class<?> implementation = item.getClass();
            // The walk stops at the first match, at null, or once the class is no longer
            // assignable to class_1792, so names such as Object are never tested; a subclass named
            // RubyBattleaxeItem splits into "ruby battleaxe item" and is rejected.
            while (!nonSword && implementation != null && class_1792.class.isAssignableFrom(implementation)) {
                nonSword = explicitlyNonSword("", implementation.getSimpleName());
                implementation = implementation.getSuperclass();
            }
        }
        if (nonSword) return false;
        // The policy gets three flags: whether the item is a class_1829, whether the stack has
        // class_3489.field_42611 or any SWORDS tag, and a constant false.
        return PaladinMagicPolicy.acceptsSword(
                item instanceof class_1829,
                stack.method_31573(class_3489.field_42611)
                        || stack.method_40133().anyMatch(Tags.SWORDS::contains),
                false);
    }

    /**
     * Camel case is split only in the class name. NFD then separates accents so \p{M} can drop
     * them, and Locale.ROOT makes the lowercasing independent of the default locale. For example
     * ("iron_sword", "") yields the tokens "iron" and "sword", neither listed, so the result is
     * false.
     */
    static boolean explicitlyNonSword(String registryPath, String implementationName) {
        String words = (registryPath == null ? "" : registryPath) + ' '
                + (implementationName == null ? "" : implementationName.replaceAll("([a-z0-9])([A-Z])", "$1 $2"));
        String normalized = Normalizer.normalize(words, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        return Arrays.stream(normalized.split("[^a-z0-9]+"))
                .anyMatch(NON_SWORD_TOKENS::contains);
    }

    /**
     * Combines four namespaces, each type and three path forms, so one type gives twelve tag keys;
     * "swords" gives minecraft:swords, c:tools/swords, forge:weapons/swords and the rest.
     */
    private static Set<class_6862<class_1792>> commonTags(List<String> types) {
        return List.of("minecraft", "renrenix_rp", "c", "forge").stream()
                .flatMap(namespace -> types.stream().flatMap(type ->
                        List.of(type, "tools/" + type, "weapons/" + type).stream()
                                .map(path -> class_6862.method_40092(
                                        class_7924.field_41197,
                                        new class_2960(namespace, path)))))
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * A nested holder builds these sets on first access to Tags, not when the outer class loads.
     */
    private static final class Tags {
        private static final Set<class_6862<class_1792>> SWORDS = commonTags(List.of("swords"));
        private static final Set<class_6862<class_1792>> NON_SWORDS = commonTags(List.of("pickaxes", "hoes", "axes", "shovels",
                "hammers", "maces", "bows", "crossbows", "shields", "daggers", "knives", "spears", "tridents",
                "wands", "magic_wands", "staves", "scythes", "sickles"));
    }
}
