/*
 * Tracks which players have god mode in a static in-memory UUID set that is never written to disk,
 * so the state ends with the process. Enabling adds the UUID and applies the grant and flags at
 * once. tick then re-applies them to enabled online players and drops anyone who is no longer an
 * administrator. Disabling, joining and disconnecting all remove the UUID, revoke every grant
 * under SECURITY_SOURCE and restore damageability, in that order.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.permissions.RenrenixPermissions;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1656;
import net.minecraft.class_1934;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Toggleable invulnerability for administrators.
 *
 * <p>While enabled, a temporary invulnerability grant is kept refreshed through the security layer
 * and the state is dropped automatically once the player is no longer an administrator.</p>
 */
public final class GodModeManager {
    public static final String SECURITY_SOURCE = "renrenix_rp:god";
    /**
     * At the normal 20 ticks per second, a refresh comes about once a second, while each grant
     * lasts 2.5 seconds, so it should not lapse between refreshes.
     */
    private static final int GRANT_REFRESH_TICKS = 20;
    private static final long GRANT_DURATION_MILLIS = 2_500L;

    private static final Set<UUID> ENABLED = new HashSet<>();

    private GodModeManager() {
    }

    public static boolean isEnabled(class_3222 player) {
        return player != null && ENABLED.contains(player.method_5667());
    }

    /**
     * Returns the new state: true when god mode was just turned on.
     */
    public static boolean toggle(class_3222 player) {
        if (isEnabled(player)) {
            disable(player);
            return false;
        }
        enable(player);
        return true;
    }

    public static void enable(class_3222 player) {
        if (player == null) {
            return;
        }
        ENABLED.add(player.method_5667());
        // Refreshes the grant right away instead of waiting for the next tick that is a multiple
        // of 20.
        apply(player, true);
    }

    public static void disable(class_3222 player) {
        if (player == null) {
            return;
        }
        ENABLED.remove(player.method_5667());
        // Revoking by source removes only grants made by god mode, and damageability is restored
        // after the revoke.
        RenrenixSecurity.revokeSource(player, SECURITY_SOURCE);
        SurvivalStateManager.restoreDamageability(player);
    }

    /**
     * Disables god mode for players who lost administrator rights and refreshes the
     * invulnerability grant of the others every {@link #GRANT_REFRESH_TICKS} ticks.
     */
    public static void tick(MinecraftServer server) {
        // Skips the player loop entirely while nobody has god mode.
        if (server == null || ENABLED.isEmpty()) {
            return;
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!isEnabled(player)) {
                continue;
            }
            if (!RenrenixPermissions.isAdministrator(player)) {
                disable(player);
            } else {
                // At tick count 40 the grant is renewed (40 % 20 == 0); at 41 only the flags are
                // forced again.
                apply(player, server.method_3780() % GRANT_REFRESH_TICKS == 0);
            }
        }
    }

    public static void onJoin(class_3222 player) {
        if (player == null) {
            return;
        }
        // Clears any leftover entry for this UUID, so a player always joins without god mode.
        ENABLED.remove(player.method_5667());
        RenrenixSecurity.revokeSource(player, SECURITY_SOURCE);
        SurvivalStateManager.restoreDamageability(player);
    }

    public static void onDisconnect(class_3222 player) {
        disable(player);
    }

    /**
     * Online players are disabled properly first. The final clear then also drops UUIDs of players
     * who are not online, without a revoke for them.
     */
    public static void clearRuntime(MinecraftServer server) {
        if (server != null) {
            for (class_3222 player : server.method_3760().method_14571()) {
                if (isEnabled(player)) {
                    disable(player);
                }
            }
        }
        ENABLED.clear();
    }

    private static void apply(class_3222 player, boolean refreshGrant) {
        if (refreshGrant) {
            RenrenixSecurity.grantScalar(
                    player,
                    SecurityCapability.INVULNERABILITY,
                    SECURITY_SOURCE,
                    1.0,
                    GRANT_DURATION_MILLIS
            );
        }

        // The two flag writes apply only in the two game modes tested here; in other modes the
        // player gets only the grant.
        class_1934 mode = player.field_13974.method_14257();
        if (mode == class_1934.field_9215 || mode == class_1934.field_9216) {
            class_1656 abilities = player.method_31549();
            // Computed before the writes, so the sync below runs only when either value was not
            // already true.
            boolean changed = !player.method_5655() || !abilities.field_7480;
            player.method_5684(true);
            abilities.field_7480 = true;
            if (changed) {
                // Only sync abilities to the client when something actually changed.
                player.method_7355();
            }
        }
    }
}
