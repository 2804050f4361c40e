/*
 * Clears the flag set by method_5684 and the ability flag field_7480 for players in mode
 * field_9215 or field_9216, unless they are downed, travelling by boat, vanished, observing or
 * have god mode. It returns true, and calls method_7355, only when either flag was set before.
 */
package fr.renrenix.rp.data;

import net.minecraft.class_1656;
import net.minecraft.class_1934;
import net.minecraft.class_3222;

/** Restores damageability of survival/adventure players who are not in a protected state. */
public final class SurvivalStateManager {
    private SurvivalStateManager() {
    }

    public static boolean restoreDamageability(class_3222 player) {
        if (player == null) return false;
        class_1934 mode = player.field_13974.method_14257();
        if (mode != class_1934.field_9215 && mode != class_1934.field_9216) return false;
        if (DeathManager.isDowned(player) || BoatManager.isTraveling(player)
                || VanishManager.isVanished(player) || StaffObservationManager.isObserving(player)
                || GodModeManager.isEnabled(player)) return false;
        class_1656 abilities = player.method_31549();
        // The flags are read before being cleared, so the return value and the method_7355 call
        // reflect whether anything actually changed.
        boolean repaired = player.method_5655() || abilities.field_7480;
        player.method_5684(false);
        abilities.field_7480 = false;
        if (repaired) player.method_7355();
        return repaired;
    }
}
