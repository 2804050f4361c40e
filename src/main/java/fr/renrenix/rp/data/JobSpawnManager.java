/*
 * Keeps one teleport point per job in the world save under renrenix-rp/job-spawns.json and sends
 * players there. Every call reloads the file through SafeJsonStorage, so there is no in-memory
 * cache: setSpawn loads, replaces one entry and saves the whole map. teleportToJobSpawn reads the
 * entry, resolves its world id to a loaded server world, registers a TELEPORT grant with
 * RenrenixSecurity for that exact destination and then moves the player, keeping their rotation.
 * It returns false when there is no entry or the world cannot be resolved.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class JobSpawnManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private JobSpawnManager() {
    }

    public static void setSpawn(
            MinecraftServer server,
            String jobName,
            class_3218 world,
            double x,
            double y,
            double z
    ) {
        SpawnData data = load(server);
        // Keys go through JobType.normalize on both write and read, so different spellings of one
        // job share an entry and a new setSpawn overwrites the old one.
        data.spawns.put(JobType.normalize(jobName), new JobSpawn(
                world.method_27983().method_29177().toString(),
                x,
                y,
                z
        ));
        save(server, data);
    }

    public static boolean teleportToJobSpawn(class_3222 player, String jobName) {
        SpawnData data = load(player.method_5682());

        // No stored point for this job: nothing happens and the caller gets false.
        JobSpawn spawn = data.spawns.get(JobType.normalize(jobName));
        if (spawn == null) {
            return false;
        }

        // The stored world id may name a world that no longer exists or is not loaded.
        class_3218 world = getWorld(player.method_5682(), spawn.world);

        if (world == null) {
            RenrenixRpMod.LOGGER.warn("Spawn métier ignoré, monde introuvable : {}", spawn.world);
            return false;
        }

        class_243 destination = new class_243(spawn.x, spawn.y, spawn.z);
        // Issued just before the teleport, with the same world and destination, and tagged with
        // the normalized job name.
        RenrenixSecurity.grantPosition(
                player,
                SecurityCapability.TELEPORT,
                "renrenix_rp:job_spawn",
                world,
                destination,
                1.0D,
                2_000L,
                Map.of("job", JobType.normalize(jobName))
        );

        player.method_14251(
                world,
                destination.field_1352,
                destination.field_1351,
                destination.field_1350,
                player.method_36454(),
                player.method_36455()
        );

        return true;
    }

    private static class_3218 getWorld(MinecraftServer server, String worldId) {
        // A malformed id string parses to null, which is reported as a missing world.
        class_2960 id = class_2960.method_12829(worldId);

        if (id == null) {
            return null;
        }

        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, id);
        // Null when no loaded world has this key.
        return server.method_3847(key);
    }

    private static SpawnData load(MinecraftServer server) {
        return SafeJsonStorage.load(
                getSpawnsFile(server),
                GSON,
                SpawnData.class,
                SpawnData::new,
                data -> {
                    // A file without a "spawns" field would leave the map null; it is replaced so
                    // callers can always use it.
                    if (data.spawns == null) {
                        data.spawns = new HashMap<>();
                    }
                },
                "job-spawns.json"
        );
    }

    private static void save(MinecraftServer server, SpawnData data) {
        SafeJsonStorage.save(getSpawnsFile(server), GSON, data, "job-spawns.json");
    }

    private static Path getSpawnsFile(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("job-spawns.json");
    }

    /**
     * Shape written to and read from the JSON file by Gson.
     */
    private static class SpawnData {
        private Map<String, JobSpawn> spawns = new HashMap<>();
    }

    private static class JobSpawn {
        private String world;
        private double x;
        private double y;
        private double z;

        private JobSpawn(String world, double x, double y, double z) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
