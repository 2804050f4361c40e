/*
 * Applies per-player staff speed multipliers for walking and flying that are stored in the
 * player's RpProfile. Each mode is backed by two things: a time-limited scalar grant from
 * RenrenixSecurity under that mode's own source key, and a physical speed set on the player.
 * command validates the value, persists it and then applies it, rolling the stored value back if
 * either the save or the apply fails. tick must be called every server tick: it repeats the
 * application for two ticks after afterRespawn, and every 1200 ticks it renews the grants of all
 * online players before their ten-minute lifetime runs out. The counters live in static fields,
 * which clearRuntime resets.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1324;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

public final class StaffSpeedManager {
    /**
     * Separate source keys let revokeSource drop only the previous grant of one mode, so
     * re-granting walk speed never touches the flight grant.
     */
    static final String WALK_SOURCE = "renrenix_rp:staff_walk_speed";
    static final String FLIGHT_SOURCE = "renrenix_rp:staff_flight_speed";
    /**
     * 10 × 60000 = 600000 ms, ten minutes; at 20 ticks per second a refresh every 1200 ticks
     * renews a grant roughly ten times within that lifetime.
     */
    static final long GRANT_DURATION_MILLIS = 10L * 60_000L;
    static final int REFRESH_INTERVAL_TICKS = 20 * 60;
    private static final int RESPAWN_REGRANT_TICKS = 2;
    /**
     * Base values scaled by the configured multiplier, e.g. flight 2.0 gives 0.05 × 2.0 = 0.1.
     */
    private static final float DEFAULT_FLY_SPEED = 0.05F;
    private static final float DEFAULT_WALK_SPEED = 0.1F;
    private static final double DEFAULT_MOVEMENT_SPEED = 0.1D;
    /**
     * Player id to the number of ticks still left for re-applying the speeds after a respawn.
     */
    private static final Map<UUID, Integer> PENDING_RESPAWN_REGRANTS = new HashMap<>();
    private static int refreshTicker;

    private StaffSpeedManager() {
    }

    /**
     * Returns true only when the new value is both saved and applied. If the save fails, the
     * in-memory value is restored and nothing is applied; if the apply fails, the previous value
     * is restored, saved again and re-applied.
     */
    public static boolean command(
            class_3222 player,
            boolean flying,
            float speed
    ) {
        if (player == null || !isValid(speed)) {
            return false;
        }

        RpProfile profile = RpDataManager.get(player);
        float previous = configuredSpeed(profile, flying);
        setConfiguredSpeed(profile, flying, speed);

        if (!RpDataManager.save(player)) {
            setConfiguredSpeed(profile, flying, previous);
            return false;
        }

        if (applyMode(player, flying, speed)) {
            return true;
        }

        setConfiguredSpeed(profile, flying, previous);
        if (!RpDataManager.save(player)) {
            RenrenixRpMod.LOGGER.error(
                    "Impossible de restaurer la vitesse staff precedente de {} apres un echec d'autorisation",
                    player.method_7334().getName()
            );
        }
        // Re-applying the previous value brings the grant and the physical speed back in line with
        // the restored profile; applyMode already logs failures, so its result is ignored here.
        applyMode(player, flying, previous);
        return false;
    }

    public static boolean applyConfigured(class_3222 player) {
        if (player == null) {
            return false;
        }

        RpProfile profile = RpDataManager.get(player);
        boolean walkApplied = applyMode(player, false, profile.getStaffWalkSpeed());
        // Both modes are attempted before the && combines the results, so a walk failure does not
        // skip the flight grant.
        boolean flightApplied = applyMode(player, true, profile.getStaffFlightSpeed());
        return walkApplied && flightApplied;
    }

    public static void afterRespawn(class_3222 player) {
        if (player == null) {
            return;
        }
        applyConfigured(player);
        // The speeds are applied now and then again on the next two ticks through
        // regrantAfterRespawn.
        PENDING_RESPAWN_REGRANTS.put(
                player.method_5667(),
                RESPAWN_REGRANT_TICKS
        );
    }

    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        regrantAfterRespawn(server);

        refreshTicker++;
        if (refreshTicker < REFRESH_INTERVAL_TICKS) {
            return;
        }

        // Only the grants are renewed here; physical speed values are left as they are unless a
        // renewal fails, in which case that mode returns to the default speed.
        refreshTicker = 0;
        // Only players online at that moment are renewed; others get fresh grants through
        // applyConfigured when applyConfigured is next called for them.
        for (class_3222 player : server.method_3760().method_14571()) {
            refreshConfiguredAuthorization(player);
        }
    }

    public static void clearRuntime() {
        PENDING_RESPAWN_REGRANTS.clear();
        refreshTicker = 0;
    }

    private static void regrantAfterRespawn(MinecraftServer server) {
        // Iterates over a copy because the loop removes entries, which would break iteration over
        // the live key set.
        for (UUID playerId : List.copyOf(PENDING_RESPAWN_REGRANTS.keySet())) {
            Integer remaining = PENDING_RESPAWN_REGRANTS.get(playerId);
            if (remaining == null) {
                continue;
            }

            class_3222 player = server.method_3760().method_14602(playerId);
            if (player == null) {
                PENDING_RESPAWN_REGRANTS.remove(playerId);
                continue;
            }

            applyConfigured(player);
            // Example: afterRespawn stores 2; the first tick applies and stores 1, the second
            // applies and removes the entry.
            if (remaining <= 1) {
                PENDING_RESPAWN_REGRANTS.remove(playerId);
                continue;
            }
            PENDING_RESPAWN_REGRANTS.put(playerId, remaining - 1);
        }
    }

    private static void refreshConfiguredAuthorization(class_3222 player) {
        if (player == null) {
            return;
        }

        RpProfile profile = RpDataManager.get(player);
        refreshModeAuthorization(player, false, profile.getStaffWalkSpeed());
        refreshModeAuthorization(player, true, profile.getStaffFlightSpeed());
    }

    /**
     * Unlike applyMode, a successful renewal leaves the physical speed untouched and only
     * re-issues the grant.
     */
    private static void refreshModeAuthorization(
            class_3222 player,
            boolean flying,
            float speed
    ) {
        String source = flying ? FLIGHT_SOURCE : WALK_SOURCE;
        try {
            RenrenixSecurity.revokeSource(player, source);
            // A multiplier of exactly 1.0 needs no grant; the revoke above has already removed the
            // old one.
            if (speed != 1.0F) {
                RenrenixSecurity.grantScalar(
                        player,
                        flying
                                ? SecurityCapability.FLIGHT_SPEED
                                : SecurityCapability.MOVEMENT_SPEED,
                        source,
                        speed,
                        GRANT_DURATION_MILLIS,
                        Map.of("mode", flying ? "flight" : "walk")
                );
            }
        } catch (RuntimeException exception) {
            // A failed renewal resets this mode to the default speed, so the player does not keep
            // a boosted speed without a matching grant.
            resetPhysicalSpeed(player, flying);
            RenrenixRpMod.LOGGER.error(
                    "Impossible de renouveler l'autorisation de vitesse staff {} de {}.",
                    flying ? "de vol" : "de marche",
                    player.method_7334().getName(),
                    exception
            );
        }
    }

    private static boolean applyMode(
            class_3222 player,
            boolean flying,
            float speed
    ) {
        String source = flying ? FLIGHT_SOURCE : WALK_SOURCE;
        try {
            RenrenixSecurity.revokeSource(player, source);
            if (speed != 1.0F) {
                RenrenixSecurity.grantScalar(
                        player,
                        flying
                                ? SecurityCapability.FLIGHT_SPEED
                                : SecurityCapability.MOVEMENT_SPEED,
                        source,
                        speed,
                        GRANT_DURATION_MILLIS,
                        Map.of("mode", flying ? "flight" : "walk")
                );
            }
            applyPhysicalSpeed(player, flying, speed);
            return true;
        } catch (RuntimeException exception) {
            // The grant may already exist when applyPhysicalSpeed throws, so it is revoked again;
            // a failure of that revoke is attached as suppressed, so both failures appear in one
            // log entry.
            try {
                RenrenixSecurity.revokeSource(player, source);
            } catch (RuntimeException revokeFailure) {
                exception.addSuppressed(revokeFailure);
            }
            resetPhysicalSpeed(player, flying);
            RenrenixRpMod.LOGGER.error(
                    "Impossible d'appliquer la vitesse staff {} de {}. La vitesse normale est conservee.",
                    flying ? "de vol" : "de marche",
                    player.method_7334().getName(),
                    exception
            );
            return false;
        }
    }

    /**
     * Flying sets the fly speed to DEFAULT_FLY_SPEED × speed, e.g. 3.0 gives 0.15. Walking instead
     * scales the movement speed attribute base (0.1 × speed) and keeps the walk speed at its
     * default.
     */
    private static void applyPhysicalSpeed(
            class_3222 player,
            boolean flying,
            float speed
    ) {
        if (flying) {
            player.method_31549().method_7248(DEFAULT_FLY_SPEED * speed);
            player.method_7355();
            return;
        }

        class_1324 movementSpeed = player.method_5996(
                class_5134.field_23719
        );
        if (movementSpeed == null) {
            // Throwing lets applyMode's catch revoke the fresh grant and report the failure.
            throw new IllegalStateException(
                    "Attribut de vitesse de mouvement absent"
            );
        }
        movementSpeed.method_6192(
                DEFAULT_MOVEMENT_SPEED * speed
        );
        player.method_31549().method_7250(DEFAULT_WALK_SPEED);
        player.method_7355();
    }

    private static void resetPhysicalSpeed(
            class_3222 player,
            boolean flying
    ) {
        if (flying) {
            player.method_31549().method_7248(DEFAULT_FLY_SPEED);
            player.method_7355();
            return;
        }

        class_1324 movementSpeed = player.method_5996(
                class_5134.field_23719
        );
        // Tolerates a missing attribute because this method runs inside failure handlers, where
        // throwing would hide the original error.
        if (movementSpeed != null) {
            movementSpeed.method_6192(
                    DEFAULT_MOVEMENT_SPEED
            );
        }
        player.method_31549().method_7250(DEFAULT_WALK_SPEED);
        player.method_7355();
    }

    private static float configuredSpeed(
            RpProfile profile,
            boolean flying
    ) {
        return flying
                ? profile.getStaffFlightSpeed()
                : profile.getStaffWalkSpeed();
    }

    private static void setConfiguredSpeed(
            RpProfile profile,
            boolean flying,
            float speed
    ) {
        if (flying) {
            profile.setStaffFlightSpeed(speed);
            return;
        }
        profile.setStaffWalkSpeed(speed);
    }

    /**
     * Accepts 0.5 to 10.0 inclusive; isFinite rejects NaN and both infinities.
     */
    private static boolean isValid(float speed) {
        return Float.isFinite(speed) && speed >= 0.5F && speed <= 10.0F;
    }
}
