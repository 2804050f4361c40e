package fr.renrenix.rp.data;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1934;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Creation lock: an account without a character is held in spectator mode until its character is
 * saved and it has been taken to the arrival point. The lock is runtime state; a reconnecting
 * player is armed again from the profile state.
 */
public final class CharacterCreationGameModeManager {
    /** Players whose creation has not been released yet. */
    private static final Set<UUID> PENDING = new HashSet<>();
    private static final int ENFORCE_INTERVAL_TICKS = 20;

    private CharacterCreationGameModeManager() {
    }

    /** Arms the lock for an account without a character and applies it at once. */
    public static void onProfileLoaded(class_3222 player) {
        if (player != null && RpDataManager.characterState(player) == RpDataManager.CharacterState.NO_CHARACTER) {
            PENDING.add(player.method_5667());
            enforce(player);
        }
    }

    /** After the official client check, the lock is applied again before the flow continues. */
    public static void onVerifiedProfile(class_3222 player) {
        onProfileLoaded(player);
        if (player != null && hasPendingCompletion(player)) {
            enforce(player);
        }
    }

    /**
     * Puts a locked player back into spectator mode; an account found without a character is
     * locked on the spot. True when nothing is to be locked or the player is in spectator mode.
     */
    public static boolean enforce(class_3222 player) {
        if (player == null) return false;
        if (!PENDING.contains(player.method_5667())) {
            if (RpDataManager.characterState(player) != RpDataManager.CharacterState.NO_CHARACTER) {
                return true;
            }
            PENDING.add(player.method_5667());
        }
        if (player.field_13974.method_14257() != class_1934.field_9219) {
            player.method_7336(class_1934.field_9219);
        }
        return player.field_13974.method_14257() == class_1934.field_9219;
    }

    public static boolean hasPendingCompletion(class_3222 player) {
        return player != null && PENDING.contains(player.method_5667());
    }

    /**
     * Once the character exists: back to survival and damageable, and the lock is dropped. False
     * while no character exists or the mode change fails; true when no lock was armed.
     */
    public static boolean releaseAcknowledgedExisting(class_3222 player) {
        if (player == null || RpDataManager.characterState(player) != RpDataManager.CharacterState.EXISTS) {
            return false;
        }
        if (!PENDING.contains(player.method_5667())) return true;
        if (player.field_13974.method_14257() != class_1934.field_9215 && !player.method_7336(class_1934.field_9215)) {
            return false;
        }
        PENDING.remove(player.method_5667());
        SurvivalStateManager.restoreDamageability(player);
        return true;
    }

    /** Once a second, every locked player still online is put back in place. */
    public static void tick(MinecraftServer server) {
        if (PENDING.isEmpty() || server.method_3780() % ENFORCE_INTERVAL_TICKS != 0) return;
        for (UUID playerId : Set.copyOf(PENDING)) {
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player == null) {
                PENDING.remove(playerId);
            } else {
                enforce(player);
            }
        }
    }

    public static void forgetRuntime(class_3222 player) {
        if (player != null) PENDING.remove(player.method_5667());
    }

    public static void clearRuntime() {
        PENDING.clear();
    }
}
