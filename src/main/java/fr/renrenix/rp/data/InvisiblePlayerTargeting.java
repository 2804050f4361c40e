/*
 * Detects players for whom the invisibility check in hidden is true and strips them from a mob's
 * targeting state. rejects tells whether a class_1308 observer must ignore a candidate.
 * forgetHiddenTarget, on a server world only, clears the direct target, the attacker, every listed
 * brain memory and the anger memory that hold such a player. When the lost target was an attack
 * target, it also stops the mob's navigation, erases two more memories and switches off a flag.
 */
package fr.renrenix.rp.data;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_3218;
import net.minecraft.class_4095;
import net.minecraft.class_4140;

/** Keeps mobs from targeting players whose entity is invisible. */
public final class InvisiblePlayerTargeting {
    private InvisiblePlayerTargeting() {
    }

    public static boolean hidden(class_1297 candidate) {
        return candidate instanceof class_1657 && candidate.method_5767();
    }

    public static boolean rejects(class_1297 observer, class_1297 candidate) {
        return observer instanceof class_1308 && hidden(candidate);
    }

    /** Clears the direct target, the attacker and the brain memories that point at an invisible player. */
    public static void forgetHiddenTarget(class_1308 mob) {
        // The pattern also binds the server world, needed later to resolve the anger memory's UUID
        // to an entity.
        if (!(mob.method_37908() instanceof class_3218 world)) {
            return;
        }

        class_4095<?> brain = mob.method_18868();
        class_1309 directTarget = mob.method_5968();
        class_1309 brainAttackTarget = remembered(mob, class_4140.field_22355);
        // Computed before anything is cleared, because the clearing below would hide whether a
        // hidden attack target was lost.
        boolean lostHiddenAttackTarget = hidden(directTarget) || hidden(brainAttackTarget);

        if (hidden(directTarget)) {
            mob.method_5980(null);
        }

        // Each memory is erased only when it currently holds a hidden player; memories about
        // visible entities are kept.
        forgetIfHidden(mob, class_4140.field_22355);
        forgetIfHidden(mob, class_4140.field_30243);
        forgetIfHidden(mob, class_4140.field_18444);
        forgetIfHidden(mob, class_4140.field_22354);
        forgetIfHidden(mob, class_4140.field_22342);

        if (hidden(mob.method_6065())) {
            mob.method_6015(null);
        }

        // Clears any anger memory that would immediately recreate the hidden target.
        UUID hiddenAngerTarget = remembered(mob, class_4140.field_22333);
        // The anger memory stores a UUID, so it is looked up in the world before testing it.
        if (hiddenAngerTarget != null && hidden(world.method_18470(hiddenAngerTarget))) {
            brain.method_18875(class_4140.field_22333);
        }

        // The navigation and memory reset below runs only if the direct or brain attack target was
        // hidden.
        if (!lostHiddenAttackTarget) {
            return;
        }

        mob.method_5942().method_6340();
        brain.method_18875(class_4140.field_18445);
        brain.method_18875(class_4140.field_18446);
        mob.method_19540(false);
    }

    private static <T extends class_1309> void forgetIfHidden(
            class_1308 mob,
            class_4140<T> memoryType
    ) {
        class_4095<?> brain = mob.method_18868();
        if (hidden(remembered(mob, memoryType))) {
            brain.method_18875(memoryType);
        }
    }

    private static <T> T remembered(class_1308 mob, class_4140<T> memoryType) {
        Optional<T> memory = mob.method_18868().method_46873(memoryType);
        // Guards against a null Optional as well as an empty one, returning null in both cases.
        return memory == null ? null : memory.orElse(null);
    }
}
