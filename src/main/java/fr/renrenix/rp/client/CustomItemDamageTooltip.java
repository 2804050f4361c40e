/*
 * Rewrites a mutable tooltip line list so it shows a custom attack damage value and, optionally, a
 * critical damage line. Each entry point validates its number through CustomItemDamage and formats
 * it. It then builds a styled translatable line and either replaces the first line whose text tree
 * carries the matching key or inserts a new line beside the attack lines. Line matching relies on
 * containsTranslation, which walks translatable arguments and siblings recursively, so keys nested
 * inside composed lines are still found. A null list or an invalid value leaves the list
 * untouched.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.damage.CustomItemDamage;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2588;

final class CustomItemDamageTooltip {
    static final String ATTACK_DAMAGE_TRANSLATION_KEY = "attribute.name.generic.attack_damage";
    static final String ATTACK_SPEED_TRANSLATION_KEY = "attribute.name.generic.attack_speed";
    static final String CRITICAL_DAMAGE_TRANSLATION_KEY = "tooltip.renrenix_rp.critical_damage";

    private CustomItemDamageTooltip() {
    }

    static void apply(List<class_2561> lines, double damage) {
        if (lines == null || !CustomItemDamage.isValid(damage)) {
            return;
        }

        applyFormatted(lines, CustomItemDamage.format(damage));
    }

    static void apply(List<class_2561> lines, CustomItemDamage.DamageRange damage) {
        if (lines == null || damage == null) {
            return;
        }

        applyFormatted(lines, CustomItemDamage.format(damage));
    }

    /**
     * Only the first attack damage line is replaced, and the method returns at once. Otherwise the
     * new line takes the index of the first attack speed line, pushing that line down, or goes at
     * the end. For example, [name, speed, other] becomes [name, damage, speed, other].
     */
    private static void applyFormatted(List<class_2561> lines, String formattedDamage) {
        class_2561 replacement = vanillaAttackDamageLine(formattedDamage);
        int attackSpeedIndex = -1;

        for (int index = 0; index < lines.size(); index++) {
            class_2561 line = lines.get(index);
            if (containsTranslation(line, ATTACK_DAMAGE_TRANSLATION_KEY)) {
                lines.set(index, replacement);
                return;
            }

            if (attackSpeedIndex < 0 && containsTranslation(line, ATTACK_SPEED_TRANSLATION_KEY)) {
                attackSpeedIndex = index;
            }
        }

        lines.add(attackSpeedIndex < 0 ? lines.size() : attackSpeedIndex, replacement);
    }

    /**
     * An existing critical line is replaced in place, so repeated calls never stack copies. A new
     * line prefers the spot just after the first attack damage line, then the spot just before the
     * first attack speed line, then the end.
     */
    static void applyCritical(List<class_2561> lines, double criticalDamage) {
        if (lines == null || !CustomItemDamage.isValid(criticalDamage)) {
            return;
        }

        class_2561 replacement = criticalDamageLine(CustomItemDamage.format(criticalDamage));
        int attackDamageIndex = -1;
        int attackSpeedIndex = -1;

        for (int index = 0; index < lines.size(); index++) {
            class_2561 line = lines.get(index);
            if (containsTranslation(line, CRITICAL_DAMAGE_TRANSLATION_KEY)) {
                lines.set(index, replacement);
                return;
            }
            if (attackDamageIndex < 0 && containsTranslation(line, ATTACK_DAMAGE_TRANSLATION_KEY)) {
                attackDamageIndex = index;
            }
            if (attackSpeedIndex < 0 && containsTranslation(line, ATTACK_SPEED_TRANSLATION_KEY)) {
                attackSpeedIndex = index;
            }
        }

        // Example: damage at index 1 and speed at index 2 gives 2; no damage line but speed at 3
        // gives 3; neither gives lines.size().
        int insertionIndex = attackDamageIndex >= 0
                ? attackDamageIndex + 1
                : attackSpeedIndex >= 0 ? attackSpeedIndex : lines.size();
        lines.add(insertionIndex, replacement);
    }

    /**
     * An out-of-range chance falls back to the plain critical line. Otherwise the chance is scaled
     * by 100 and appended in parentheses with a percent sign. For example, 0.25 is formatted as
     * 25.0 and shown as " (<formatted> %)" after the formatted damage.
     */
    static void applyCritical(List<class_2561> lines, double criticalDamage, double chance) {
        if (!CustomItemDamage.isValidCriticalChance(chance)) {
            applyCritical(lines, criticalDamage);
            return;
        }

        String percent = CustomItemDamage.format(chance * 100.0D);
        applyCriticalFormatted(
                lines,
                criticalDamage,
                CustomItemDamage.format(criticalDamage) + " (" + percent + " %)"
        );
    }

    /**
     * Uses the same search and placement as applyCritical, but shows the caller's preformatted
     * text while still validating the raw damage value.
     */
    private static void applyCriticalFormatted(List<class_2561> lines, double criticalDamage, String formattedDamage) {
        if (lines == null || !CustomItemDamage.isValid(criticalDamage)) {
            return;
        }

        class_2561 replacement = criticalDamageLine(formattedDamage);
        int attackDamageIndex = -1;
        int attackSpeedIndex = -1;

        for (int index = 0; index < lines.size(); index++) {
            class_2561 line = lines.get(index);
            if (containsTranslation(line, CRITICAL_DAMAGE_TRANSLATION_KEY)) {
                lines.set(index, replacement);
                return;
            }
            if (attackDamageIndex < 0 && containsTranslation(line, ATTACK_DAMAGE_TRANSLATION_KEY)) {
                attackDamageIndex = index;
            }
            if (attackSpeedIndex < 0 && containsTranslation(line, ATTACK_SPEED_TRANSLATION_KEY)) {
                attackSpeedIndex = index;
            }
        }

        int insertionIndex = attackDamageIndex >= 0
                ? attackDamageIndex + 1
                : attackSpeedIndex >= 0 ? attackSpeedIndex : lines.size();
        lines.add(insertionIndex, replacement);
    }

    /**
     * Depth-first search: it checks the translatable content's own key, then each text argument,
     * then every sibling, and returns on the first hit. Non-translatable content goes straight to
     * the siblings.
     */
    static boolean containsTranslation(class_2561 text, String translationKey) {
        if (text == null || translationKey == null) {
            return false;
        }

        if (text.method_10851() instanceof class_2588 translatable) {
            if (translationKey.equals(translatable.method_11022())) {
                return true;
            }

            for (Object argument : translatable.method_11023()) {
                if (argument instanceof class_2561 nested && containsTranslation(nested, translationKey)) {
                    return true;
                }
            }
        }

        for (class_2561 sibling : text.method_10855()) {
            if (containsTranslation(sibling, translationKey)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The attack damage key is embedded as an argument here, so containsTranslation finds it in
     * this line and a later apply replaces the line instead of adding another one.
     */
    private static class_2561 vanillaAttackDamageLine(String value) {
        return class_2561.method_43470(" ")
                .method_10852(class_2561.method_43469(
                        "attribute.modifier.equals.0",
                        value,
                        class_2561.method_43471(ATTACK_DAMAGE_TRANSLATION_KEY)
                ))
                .method_27692(class_124.field_1077);
    }

    /**
     * The critical key is this translation's own key, which lets a later applyCritical locate and
     * replace the line.
     */
    private static class_2561 criticalDamageLine(String value) {
        return class_2561.method_43470(" ")
                .method_10852(class_2561.method_43469(CRITICAL_DAMAGE_TRANSLATION_KEY, value))
                .method_27692(class_124.field_1079);
    }
}
