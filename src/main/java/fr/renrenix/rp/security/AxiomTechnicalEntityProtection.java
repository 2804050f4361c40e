/*
 * Drops instances of class_8113, class_6335 and class_8150 from kill target collections.
 * filterKillTargets binds isProtected to the generic filterTargets, which returns the input
 * collection itself when nothing matches and otherwise a new list of the remaining entities.
 */
package fr.renrenix.rp.security;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_6335;
import net.minecraft.class_8113;
import net.minecraft.class_8150;

/**
 * Keeps technical entities (displays, markers and interactions) out of kill target selections.
 */
public final class AxiomTechnicalEntityProtection {
    public static final Set<String> PROTECTED_TYPE_IDS = Set.of(
        "minecraft:block_display",
        "minecraft:item_display",
        "minecraft:text_display",
        "minecraft:marker",
        "minecraft:interaction"
    );

    private AxiomTechnicalEntityProtection() {
    }

    public static boolean isProtected(class_1297 entity) {
        return entity instanceof class_8113
            || entity instanceof class_6335
            || entity instanceof class_8150;
    }

    public static Collection<? extends class_1297> filterKillTargets(Collection<? extends class_1297> targets) {
        return filterTargets(targets, AxiomTechnicalEntityProtection::isProtected);
    }

    /**
     * Scans the collection at most twice. When a protected entity is present, the result comes
     * from Stream.toList, so it is unmodifiable and is no longer the caller's collection. Example:
     * three targets with one match give a two-element list.
     */
    static <T> Collection<T> filterTargets(Collection<T> targets, Predicate<? super T> protectedTarget) {
        if (targets.stream().noneMatch(protectedTarget)) {
            return targets;
        }
        return targets.stream().filter(target -> !protectedTarget.test(target)).toList();
    }
}
