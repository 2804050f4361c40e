/*
 * Manages an optional spawn point for players who have no character yet, stored as the
 * preCharacterSpawn entry of the server's RenrenixConfig. configure and disable change that entry
 * in place, persist it with saveCurrentSafely and, if the save fails, put back a copy taken
 * beforehand, so the live config matches what was last saved. onProfileLoaded reads the point,
 * resolves its world and checks the destination. Only if the checks pass does it grant a teleport
 * capability and move the player there. summary renders the point as text.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.utils.RpText;

import java.util.Locale;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class PreCharacterSpawnManager {
    public static final String SECURITY_SOURCE = "renrenix_rp:pre_character_spawn";

    private PreCharacterSpawnManager() {}

    public static boolean configure(
            MinecraftServer server,
            class_3218 world,
            class_243 position,
            float yaw,
            float pitch) {
        // A null or non-finite position is rejected before the config is touched, so NaN or
        // infinite coordinates are never stored.
        if (server == null || world == null || !finite(position)) {
            return false;
        }
        RenrenixConfig config = RenrenixConfig.get(server);
        // The copy must be taken before any write, because target is usually the same object and
        // is changed in place below. When the entry was null, the copy is a default-valued object,
        // so a failed save leaves a default entry rather than null.
        RenrenixConfig.PreCharacterSpawnCoords previous = copy(config.preCharacterSpawn);
        RenrenixConfig.PreCharacterSpawnCoords target = config.preCharacterSpawn;
        if (target == null) {
            target = new RenrenixConfig.PreCharacterSpawnCoords();
            config.preCharacterSpawn = target;
        }
        target.enabled = true;
        target.world = world.method_27983().method_29177().toString();
        target.x = position.field_1352;
        target.y = position.field_1351;
        target.z = position.field_1350;
        target.yaw = yaw;
        target.pitch = pitch;
        if (RenrenixConfig.saveCurrentSafely(server)) {
            return true;
        }
        config.preCharacterSpawn = previous;
        return false;
    }

    public static boolean disable(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        RenrenixConfig config = RenrenixConfig.get(server);
        RenrenixConfig.PreCharacterSpawnCoords previous = copy(config.preCharacterSpawn);
        // Keep the stored coordinates; only the flag changes.
        if (config.preCharacterSpawn == null) {
            // A missing entry is created only to carry enabled = false; its coordinates stay at
            // their defaults.
            config.preCharacterSpawn = new RenrenixConfig.PreCharacterSpawnCoords();
        }
        config.preCharacterSpawn.enabled = false;
        if (RenrenixConfig.saveCurrentSafely(server)) {
            return true;
        }
        config.preCharacterSpawn = previous;
        return false;
    }

    public static boolean onProfileLoaded(class_3222 player) {
        // Only players whose character state is NO_CHARACTER are moved; any other state returns
        // false without a message.
        if (player == null
                || RpDataManager.characterState(player)
                        != RpDataManager.CharacterState.NO_CHARACTER) {
            return false;
        }
        RenrenixConfig.PreCharacterSpawnCoords point =
                RenrenixConfig.get(player.method_5682()).preCharacterSpawn;
        // The point must be enabled and must have finite coordinates and angles plus a world id
        // that parses. Failing any of these returns false silently, while the later failures send
        // the player an error.
        if (point == null || !point.enabled || !finite(point)) {
            return false;
        }
        class_2960 worldId = class_2960.method_12829(point.world);
        if (worldId == null) {
            player.method_7353(RpText.error("Le spawn de pré-création est invalide."), false);
            return false;
        }
        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, worldId);
        class_3218 world = player.method_5682().method_3847(key);
        class_243 destination = new class_243(point.x, point.y, point.z);
        // An unknown world key and a blocked destination both produce the same "indisponible"
        // message.
        if (world == null || !safeDestination(player, world, destination)) {
            player.method_7353(RpText.error("Le spawn de pré-création est indisponible."), false);
            return false;
        }
        // The grant is issued before the teleport call and names the same world and destination as
        // the move.
        RenrenixSecurity.grantPosition(
                player, SecurityCapability.TELEPORT, SECURITY_SOURCE, world, destination, 1d, 2_000L);
        player.method_14251(world, point.x, point.y, point.z, point.yaw, point.pitch);
        return true;
    }

    public static String summary(MinecraftServer server) {
        RenrenixConfig.PreCharacterSpawnCoords point = RenrenixConfig.get(server).preCharacterSpawn;
        if (point == null || !point.enabled) {
            return "désactivé";
        }
        // Locale.ROOT keeps a dot as the decimal separator. For example, x 12.345, y 64, z -3.96,
        // yaw 90.4 and pitch 0 give "12.3 64.0 -4.0 · regard 90° / 0°" after the world id.
        return point.world
                + " · "
                + String.format(
                        Locale.ROOT,
                        "%.1f %.1f %.1f · regard %.0f° / %.0f°",
                        point.x,
                        point.y,
                        point.z,
                        point.yaw,
                        point.pitch);
    }

    private static boolean safeDestination(class_3222 player, class_3218 world, class_243 target) {
        // The block position is checked against the world first. Then the height range is checked:
        // a y below the world's lower limit is rejected, and so is a y whose sum with the player's
        // height exceeds the upper limit.
        class_2338 position = class_2338.method_49638(target);
        if (!world.method_8621().method_11952(position)
                || target.field_1351 < world.method_31607()
                || target.field_1351 + player.method_17682() > world.method_31600()) {
            return false;
        }
        // Load the destination chunk before the collision check.
        world.method_22350(position);
        // The player's current box is shifted by the target minus the current position, giving the
        // box they would occupy at the destination; the world's collision test on that box decides
        // the result.
        class_238 destinationBody = player.method_5829().method_997(target.method_1020(player.method_19538()));
        return world.method_8587(player, destinationBody);
    }

    private static boolean finite(class_243 position) {
        return position != null
                && Double.isFinite(position.field_1352)
                && Double.isFinite(position.field_1351)
                && Double.isFinite(position.field_1350);
    }

    /**
     * Also accepts the pre-character point, since its type is assignable to IntroPointCoords;
     * besides the coordinates, yaw and pitch must be finite and the world id must parse.
     */
    private static boolean finite(RenrenixConfig.IntroPointCoords point) {
        return point != null
                && point.world != null
                && class_2960.method_12829(point.world) != null
                && Double.isFinite(point.x)
                && Double.isFinite(point.y)
                && Double.isFinite(point.z)
                && Float.isFinite(point.yaw)
                && Float.isFinite(point.pitch);
    }

    /**
     * Field-by-field copy used for rollback; a null source gives a new default-valued object
     * instead of null.
     */
    private static RenrenixConfig.PreCharacterSpawnCoords copy(
            RenrenixConfig.PreCharacterSpawnCoords source) {
        RenrenixConfig.PreCharacterSpawnCoords copy =
                new RenrenixConfig.PreCharacterSpawnCoords();
        if (source == null) {
            return copy;
        }
        copy.enabled = source.enabled;
        copy.world = source.world;
        copy.x = source.x;
        copy.y = source.y;
        copy.z = source.z;
        copy.yaw = source.yaw;
        copy.pitch = source.pitch;
        return copy;
    }
}
