/*
 * Keeps a player's max health and air in line with the vitality and breath multipliers reported by
 * JobSkillManager. apply adds, replaces or removes a single max-health modifier under a fixed
 * UUID, sets the breath multiplier on players implementing JobAptitudeAirState, and lowers current
 * health and air that exceed the new maxima. airCapacity turns a base air amount and such a
 * multiplier into a capacity.
 */
package fr.renrenix.rp.jobs.aptitude;

import fr.renrenix.rp.jobs.JobSkillManager;

import java.util.UUID;

import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_3222;
import net.minecraft.class_5134;

public final class JobAptitudeVitals {
    /**
     * A fixed id lets repeated apply calls find and replace the same modifier instead of stacking
     * new ones.
     */
    public static final UUID VITALITY_MODIFIER_ID = UUID.fromString("c78931ec-fec4-48cf-b76a-518e34090c12");

    private JobAptitudeVitals() {}

    public static void apply(class_3222 player) {
        if (player == null) return;
        class_1324 maxHealth = player.method_5996(class_5134.field_23716);
        // Converted to a bonus fraction: a multiplier of 1.15 becomes 0.15, applied as a
        // total-multiply modifier that raises max health by 15%.
        double multiplier = JobSkillManager.aptitudeVitalityMultiplier(player) - 1.0;
        if (maxHealth != null) {
            class_1322 current = maxHealth.method_6199(VITALITY_MODIFIER_ID);
            // An existing modifier is dropped when its amount or operation differs or when no
            // bonus remains. The add below runs only after such a removal or when none existed, so
            // the same UUID is never added twice.
            if (current != null && (Math.abs(current.method_6186() - multiplier) > 1.0e-9
                    || current.method_6182() != class_1322.class_1323.field_6331 || multiplier <= 0.0)) {
                maxHealth.method_6200(VITALITY_MODIFIER_ID); current = null;
            }
            if (current == null && multiplier > 0.0) maxHealth.method_26835(new class_1322(VITALITY_MODIFIER_ID,
                    "Renrenix aptitude vitality", multiplier, class_1322.class_1323.field_6331));
            // Current health above the possibly lowered maximum is clamped down, and air likewise
            // below.
            if (player.method_6032() > player.method_6063()) player.method_6033(player.method_6063());
        }
        if (player instanceof JobAptitudeAirState airState) {
            airState.renrenixRp$setBreathMultiplier((float) JobSkillManager.aptitudeBreathMultiplier(player));
            if (player.method_5669() > player.method_5748()) player.method_5855(player.method_5748());
        }
    }

    public static int airCapacity(int baseCapacity, float multiplier) {
        // Non-finite multipliers fall back to 1, and finite ones are clamped to 1..2, the range
        // breathCapacityMultiplier yields for levels 0 to 10. For example, base 300 with 1.5 gives
        // 450, and a base of 0 counts as 1.
        double safe = java.lang.Float.isFinite(multiplier) ? Math.max(1.0F, Math.min(2.0F, multiplier)) : 1.0;
        return (int) Math.min(Integer.MAX_VALUE, Math.round(Math.max(1, baseCapacity) * safe));
    }
}
