/*
 * Keeps at most one modifier on one player attribute, under a fixed UUID, with its size taken from
 * a configured resistance clamped to 0–0.25. synchronize compares any existing modifier with the
 * wanted one and then removes it, replaces it or leaves it alone, so repeated calls never stack.
 * remove is synchronize with the passive switched off.
 */
package fr.renrenix.rp.jobs;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_3222;
import net.minecraft.class_5134;

/** Synchronizes the Cuirassé passive as a single, non-stacking attribute modifier. */
final class CuirasseWeightHabitPassive {
    /**
     * A name-based UUID built from a fixed string, so every run yields the same id and an existing
     * modifier can be found again.
     */
    private static final UUID MODIFIER_ID = UUID.nameUUIDFromBytes(
            "renrenix_rp:job_passive/habitude-du-poids".getBytes(StandardCharsets.UTF_8));
    private static final String MODIFIER_NAME = "renrenix_rp.habitude_du_poids";

    private CuirasseWeightHabitPassive() {}

    static UUID modifierId() {
        return MODIFIER_ID;
    }

    /**
     * Non-finite input (NaN or infinity) falls back to 0.12. Other values are clamped to [0,
     * 0.25], e.g. 0.4 → 0.25 and -1 → 0.
     */
    static double normalizeResistance(double configured) {
        if (!Double.isFinite(configured)) {
            return 0.12D;
        }
        return Math.max(0D, Math.min(0.25D, configured));
    }

    static void synchronize(class_3222 player, boolean active, double configuredResistance) {
        class_1324 attribute = player.method_5996(class_5134.field_23718);
        // A null attribute means the player lacks it, so there is nothing to add or remove.
        if (attribute == null) {
            return;
        }
        double resistance = normalizeResistance(configuredResistance);
        class_1322 current = attribute.method_6199(MODIFIER_ID);
        // When the passive is inactive or the resistance is zero, the modifier must be absent.
        if (!active || resistance <= 0D) {
            if (current != null) {
                attribute.method_6200(MODIFIER_ID);
            }
            return;
        }
        // The operation and the exact value already match, so nothing is rebuilt; Double.compare
        // makes this an exact comparison of the double values.
        if (current != null
                && current.method_6182() == class_1322.class_1323.field_6328
                && Double.compare(current.method_6186(), resistance) == 0) {
            return;
        }
        // The old modifier is removed first, so the new one takes its place under the same UUID
        // instead of sitting beside it.
        if (current != null) {
            attribute.method_6200(MODIFIER_ID);
        }
        attribute.method_26835(new class_1322(MODIFIER_ID, MODIFIER_NAME, resistance, class_1322.class_1323.field_6328));
    }

    static void remove(class_3222 player) {
        synchronize(player, false, 0D);
    }
}
