/*
 * Tracks each player's life count in their RpProfile through RpDataManager, plus one server-wide
 * respawn point saved in renrenix-rp/death_lives.json. Losing a life lowers the count and marks a
 * respawn as pending while lives remain. applyPendingRespawn later performs it through respawn,
 * but only if lives are above zero and first join is complete. respawn teleports the player to the
 * stored point after a TELEPORT grant, refills their stats and clears the pending flag.
 * respawnPoint reloads the file on each call and falls back to the overworld's own spawn when
 * nothing is configured.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Tracks player lives and the server-side respawn armed when a life is lost.
 */
public final class LifeManager {
    public static final int MAX_LIVES = 3;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private LifeManager() {
    }

    /**
     * Version for an online player; the profile is saved right away.
     */
    public static int loseLife(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        profile.setLives(profile.getLives() - 1);
        // Pending only while lives remain: going from 1 to 0 leaves no respawn armed.
        profile.setLifeRespawnPending(profile.getLives() > 0);
        RpDataManager.save(player);
        return profile.getLives();
    }

    /**
     * Works by UUID through RpDataManager.updateProfile; the one-element array lets the callback
     * hand the new count back, and it stays 0 if the callback never runs.
     */
    public static int loseLife(MinecraftServer server, UUID uuid) {
        int[] remainingLives = { 0 };
        RpDataManager.updateProfile(server, uuid, profile -> {
            profile.setLives(profile.getLives() - 1);
            profile.setLifeRespawnPending(profile.getLives() > 0);
            remainingLives[0] = profile.getLives();
        });
        return remainingLives[0];
    }

    public static int addLives(class_3222 player, int amount) {
        RpProfile profile = RpDataManager.get(player);
        // Negative amounts count as 0, so this never lowers the count.
        profile.setLives(profile.getLives() + Math.max(0, amount));
        RpDataManager.save(player);
        return profile.getLives();
    }

    public static int removeLives(class_3222 player, int amount) {
        RpProfile profile = RpDataManager.get(player);
        // Negative amounts count as 0, so this never raises the count.
        profile.setLives(profile.getLives() - Math.max(0, amount));
        RpDataManager.save(player);
        return profile.getLives();
    }

    public static void setRespawnPoint(class_3218 world, class_2338 pos) {
        // A fresh record replaces the whole file and marks the point as configured.
        RespawnData data = new RespawnData();
        data.configured = true;
        data.world = world.method_27983().method_29177().toString();
        data.x = pos.method_10263();
        data.y = pos.method_10264();
        data.z = pos.method_10260();
        SafeJsonStorage.save(file(world.method_8503()), GSON, data, "death_lives.json");
    }

    /** Resolves the stored point, falling back to the overworld when the stored world is not available. */
    public static RespawnPoint respawnPoint(MinecraftServer server) {
        RespawnData data = SafeJsonStorage.load(
                file(server),
                GSON,
                RespawnData.class,
                RespawnData::new,
                LifeManager::normalize,
                "death_lives.json");

        // A stored id that fails to parse or names no loaded world leads to the fallback below.
        class_2960 worldId = class_2960.method_12829(data.world);
        class_3218 world = worldId == null
                ? null
                : server.method_3847(class_5321.method_29179(class_7924.field_41223, worldId));
        if (world == null) {
            world = server.method_30002();
        }

        // Without a configured point, the position supplied by the resolved world is used instead
        // of the stored coordinates.
        class_2338 pos = data.configured
                ? new class_2338(data.x, data.y, data.z)
                : world.method_43126();
        return new RespawnPoint(world, pos, data.configured);
    }

    public static void respawn(class_3222 player) {
        RespawnPoint point = respawnPoint(player.method_5682());
        class_2338 pos = point.pos();
        // Centers the player on the block and lifts them by 0.1.
        class_243 destination = new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.1, pos.method_10260() + 0.5);
        RenrenixSecurity.grantPosition(
                player,
                SecurityCapability.TELEPORT,
                "renrenix_rp:life_respawn",
                point.world(),
                destination,
                1.0,
                2_000L);

        // Yaw is kept and pitch is reset to 0.
        player.method_14251(point.world(), destination.field_1352, destination.field_1351, destination.field_1350,
                player.method_36454(), 0f);
        // Health is set to the value method_6063 returns, and the two hunger values are set to 20
        // and 5.
        player.method_6033(player.method_6063());
        player.method_7344().method_7580(20);
        player.method_7344().method_7581(5f);
        // The pending flag is cleared and saved only after the teleport and refill.
        RpProfile profile = RpDataManager.get(player);
        profile.setLifeRespawnPending(false);
        RpDataManager.save(player);
    }

    /** Returns true when a pending respawn was applied. */
    public static boolean applyPendingRespawn(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        // All three conditions must hold; a player with no lives left or an incomplete first join
        // keeps the flag untouched.
        if (!profile.isLifeRespawnPending()
                || profile.getLives() <= 0
                || !profile.isFirstJoinCompleted()) {
            return false;
        }

        respawn(player);
        return true;
    }

    private static void normalize(RespawnData data) {
        // Replaces both a missing world id and one that does not parse as a valid identifier.
        if (data.world == null || class_2960.method_12829(data.world) == null) {
            data.world = "minecraft:overworld";
        }
    }

    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("death_lives.json");
    }

    public record RespawnPoint(class_3218 world, class_2338 pos, boolean configured) {
    }

    /**
     * Defaults are used when the file is absent: an unconfigured point in the overworld.
     */
    private static final class RespawnData {
        private boolean configured = false;
        private String world = "minecraft:overworld";
        private int x;
        private int y;
        private int z;
    }
}
