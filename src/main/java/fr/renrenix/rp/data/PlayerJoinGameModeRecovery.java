/*
 * Puts a returning player back into a playable game mode on join. This happens only when the
 * player has an existing character, is alive, has the saved mode class_1934.field_9219, and has no
 * temporary session active. In that case the player is switched to class_1934.field_9215 and
 * damageability is restored. A temporary session means any of these: pending character creation, a
 * running introduction, boat travel, being downed or staff observation.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.network.RenrenixPackets;

import net.minecraft.class_1934;
import net.minecraft.class_3222;

public final class PlayerJoinGameModeRecovery {
    private PlayerJoinGameModeRecovery() {
    }

    public static boolean recover(class_3222 player) {
        if (player == null) {
            return false;
        }

        boolean existing = RpDataManager.characterState(player)
                == RpDataManager.CharacterState.EXISTS;
        boolean temporarySession = CharacterCreationGameModeManager.hasPendingCompletion(player)
                || RenrenixPackets.isIntroductionRunning(player)
                || BoatManager.isTraveling(player)
                || DeathManager.isDowned(player)
                || StaffObservationManager.isObserving(player);
        if (!shouldRecover(
                existing,
                player.method_5805(),
                player.field_13974.method_14257(),
                temporarySession)) {
            return false;
        }

        // If the mode switch returns false, damageability is left untouched and the method returns
        // false.
        if (!player.method_7336(class_1934.field_9215)) {
            return false;
        }

        SurvivalStateManager.restoreDamageability(player);
        return true;
    }

    /**
     * Takes no player and depends only on its arguments; all four conditions must hold for
     * recovery.
     */
    static boolean shouldRecover(boolean existing,
                                 boolean alive,
                                 class_1934 savedMode,
                                 boolean temporarySession) {
        return existing
                && alive
                && savedMode == class_1934.field_9219
                && !temporarySession;
    }
}
