/*
 * Moves a newly created player to the first-connection spawn configured for the server, if that
 * feature is enabled. The config is read fresh from the server on each call. The configured world
 * identifier is turned into a world key and looked up on the server. A TELEPORT position grant for
 * that exact spot is registered with RenrenixSecurity, and then the player is moved there with the
 * configured yaw and pitch.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class FirstConnectionSpawnManager {
    /**
     * Tag under which the teleport grant is registered, so it can be told apart from grants from
     * other features.
     */
    private static final String SECURITY_SOURCE = "renrenix_rp:first_connection";

    private FirstConnectionSpawnManager() {
    }

    /**
     * Returns false when the player or its server is missing, or when the configured
     * first-connection spawn is enabled but its world cannot be resolved.
     */
    public static boolean teleportAfterCreation(class_3222 player) {
        if (player == null || player.method_5682() == null) {
            return false;
        }

        MinecraftServer server = player.method_5682();
        RenrenixConfig config = RenrenixConfig.get(server);
        // A missing or disabled first-connection section counts as success: the player stays where
        // they are and true is returned, so callers only see false for real failures.
        if (config.firstConnection == null || !config.firstConnection.enabled) {
            return true;
        }

        class_2960 worldId;
        try {
            // A malformed identifier string in the config throws here. It is reported to the
            // player with the same message as an unknown world and turns into false rather than an
            // exception.
            worldId = new class_2960(config.firstConnection.world);
        } catch (RuntimeException invalidIdentifier) {
            player.method_7353(RpText.error("Spawn de première connexion introuvable."), false);
            return false;
        }

        class_5321<class_1937> key =
                class_5321.method_29179(class_7924.field_41223, worldId);
        class_3218 world = server.method_3847(key);

        if (world == null) {
            player.method_7353(RpText.error("Spawn de première connexion introuvable."), false);
            return false;
        }

        // Registered before the move call, for the same world and coordinates the move uses, with
        // a 1.0 radius argument and a 2000L duration.
        RenrenixSecurity.grantPosition(
                player,
                SecurityCapability.TELEPORT,
                SECURITY_SOURCE,
                world,
                new class_243(
                        config.firstConnection.x,
                        config.firstConnection.y,
                        config.firstConnection.z
                ),
                1.0,
                2000L
        );
        player.method_14251(
                world,
                config.firstConnection.x,
                config.firstConnection.y,
                config.firstConnection.z,
                config.firstConnection.yaw,
                config.firstConnection.pitch
        );
        return true;
    }
}
