/*
 * Manages "rayons": numbered pairs of points stored in rayons.json. When a player newly enters the
 * zone around either point, they are moved to the other point. Loaded data is cached in a static
 * field for the current server instance. setPoint, setDelay and delete each load, mutate, save and
 * then broadcast the point list to clients able to receive RAYON_RENDER_SYNC. tick runs the entry
 * detection over every online player. The cooldown map and the inside set are static state shared
 * across ticks; forget, pruneRuntime and clearRuntime trim or reset it.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;
import fr.renrenix.rp.visual.RayonVisualProfile;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class RayonTeleportManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int DEFAULT_DELAY_SECONDS = 3;

    // Clés : "uuid:rayonId".
    private static final Map<String, Long> TELEPORT_COOLDOWNS = new HashMap<>();
    // Joueurs déjà dans une zone au tick précédent : seule une nouvelle
    // entrée dans la zone déclenche la téléportation.
    private static final Set<String> INSIDE_LAST_TICK = new HashSet<>();

    /**
     * load returns cachedData only while the same server instance is passed. save replaces it, so
     * later ticks see edits without rereading the file.
     */
    private static MinecraftServer cachedServer;
    private static RayonData cachedData;

    private RayonTeleportManager() {
    }

    public static void forget(final class_3222 player) {
        // The trailing colon keeps one id from matching another that merely starts with the same
        // characters.
        final String prefix = player.method_5845() + ":";
        TELEPORT_COOLDOWNS.keySet().removeIf(key -> key.startsWith(prefix));
        INSIDE_LAST_TICK.removeIf(key -> key.startsWith(prefix));
    }

    /**
     * Also drops the cached data, so the next load reads the file again.
     */
    public static void clearRuntime() {
        TELEPORT_COOLDOWNS.clear();
        INSIDE_LAST_TICK.clear();
        cachedServer = null;
        cachedData = null;
    }

    public static void pruneRuntime(final long now) {
        // Ne retire que les cooldowns expirés.
        TELEPORT_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    /**
     * A pointIndex of 2 sets tp2, and any other value, for example 0 or 3, sets tp1. A missing
     * rayon is created with the default delay. The world is stored as its id string and the
     * position as exact doubles; the 0.5 centring is added only when teleporting and testing the
     * zone.
     */
    public static Rayon setPoint(
        final MinecraftServer server,
        final class_3218 world,
        final int id,
        final int pointIndex,
        final class_243 position
    ) {
        final RayonData data = load(server);
        final Rayon rayon = findOrCreate(data, id);
        final RayonPoint point = new RayonPoint(
            world.method_27983().method_29177().toString(),
            position.field_1352,
            position.field_1351,
            position.field_1350
        );

        if (pointIndex == 2) {
            rayon.tp2 = point;
        } else {
            rayon.tp1 = point;
        }

        save(server, data);
        broadcast(server);
        return rayon;
    }

    public static Rayon setDelay(final MinecraftServer server, final int id, final int seconds) {
        final RayonData data = load(server);
        final Rayon rayon = findOrCreate(data, id);
        // Clamps to 1..300 seconds: 0 becomes 1 and 500 becomes 300.
        rayon.delaySeconds = Math.max(1, Math.min(300, seconds));
        save(server, data);
        broadcast(server);
        return rayon;
    }

    public static boolean delete(final MinecraftServer server, final int id) {
        final RayonData data = load(server);
        // Returns false with no save or broadcast when no rayon has this id.
        final boolean removed = data.rayons.removeIf(rayon -> rayon.id == id);
        if (removed) {
            save(server, data);
            broadcast(server);
        }
        return removed;
    }

    /**
     * Returns the live cached Rayon objects sorted by id, so changing them changes the cached
     * data.
     */
    public static List<Rayon> list(final MinecraftServer server) {
        return load(server).rayons.stream()
            .sorted(Comparator.comparingInt(rayon -> rayon.id))
            .toList();
    }

    public static void tick(final MinecraftServer server) {
        final RayonData data = load(server);
        // With no rayons the inside set is emptied, so a later entry counts as new.
        if (data.rayons.isEmpty()) {
            INSIDE_LAST_TICK.clear();
            return;
        }

        final long now = System.currentTimeMillis();
        final Set<String> insideNow = new HashSet<>();

        for (final Rayon rayon : data.rayons) {
            tickPoint(server, rayon, rayon.tp1, rayon.tp2, now, insideNow);
            // Each rayon is checked in both directions: entering tp1 leads to tp2, and entering
            // tp2 leads to tp1.
            tickPoint(server, rayon, rayon.tp2, rayon.tp1, now, insideNow);
        }

        // Drops players who left every zone, so entering again triggers again. The key is per
        // rayon, not per point. A player still standing in the destination zone on the next tick
        // is therefore already in the set and is not sent back.
        INSIDE_LAST_TICK.retainAll(insideNow);
    }

    /**
     * Example: "Rayon #3 | Point 1 : 10 64 -5 | Point 2 : non défini | Délai : 3s".
     */
    public static String summary(final Rayon rayon) {
        return "Rayon #" + rayon.id
            + " | Point 1 : " + format(rayon.tp1)
            + " | Point 2 : " + format(rayon.tp2)
            + " | Délai : " + rayon.delaySeconds + "s";
    }

    public static boolean isComplete(final Rayon rayon) {
        return rayon != null && rayon.tp1 != null && rayon.tp2 != null;
    }

    private static void tickPoint(
        final MinecraftServer server,
        final Rayon rayon,
        final RayonPoint from,
        final RayonPoint to,
        final long now,
        final Set<String> insideNow
    ) {
        // Returns early when the source point is unset or its stored world id does not resolve.
        if (from == null) {
            return;
        }

        final class_3218 world = getWorld(server, from.world);
        if (world == null) {
            return;
        }

        for (final class_3222 player : server.method_3760().method_14571()) {
            // Only players in the same world instance, with method_5805 true and inside the zone,
            // are considered.
            if (player.method_37908() != world || !player.method_5805() || !isInside(player, from)) {
                continue;
            }

            final String key = player.method_5845() + ":" + rayon.id;
            insideNow.add(key);

            // Set.add returns false when the key is already present, meaning the player was inside
            // on the last tick or was already handled for the other point this tick.
            if (!INSIDE_LAST_TICK.add(key)) {
                continue;
            }

            handleTeleport(player, rayon, to, key, now);
        }
    }

    private static void handleTeleport(
        final class_3222 player,
        final Rayon rayon,
        final RayonPoint to,
        final String key,
        final long now
    ) {
        // A missing destination does nothing. The key is still recorded as inside, so there is no
        // retry until the player leaves and comes back.
        if (to == null) {
            return;
        }

        final long availableAt = TELEPORT_COOLDOWNS.getOrDefault(key, 0L);
        if (availableAt > now) {
            return;
        }

        final class_3218 targetWorld = getWorld(player.method_5682(), to.world);
        if (targetWorld == null) {
            player.method_7353(RpText.error("Rayon #" + rayon.id + " invalide : monde introuvable."), false);
            // An unresolvable target world gets an error message and a fixed 2 second cooldown, so
            // the error is not repeated every tick.
            TELEPORT_COOLDOWNS.put(key, now + 2_000L);
            return;
        }

        // Example: a 3 second delay sets availableAt to now + 3000. The int is widened to long by
        // the multiplication with 1_000L.
        TELEPORT_COOLDOWNS.put(key, now + Math.max(1, rayon.delaySeconds) * 1_000L);

        player.method_6092(new class_1293(
            class_1294.field_5919,
            12,
            0,
            false,
            false,
            false
        ));

        // The grant is registered before method_14251 moves the player, using the same centred
        // target coordinates, and its metadata carries the rayon id.
        RenrenixSecurity.grantPosition(
            player,
            SecurityCapability.TELEPORT,
            "renrenix_rp:rayon",
            targetWorld,
            new class_243(to.x + 0.5D, to.y, to.z + 0.5D),
            1D,
            2_000L,
            Map.of("rayon", Integer.toString(rayon.id))
        );
        player.method_17356(
            class_3417.field_14879,
            class_3419.field_15248,
            0.9F,
            1.05F
        );
        player.method_14251(
            targetWorld,
            to.x + 0.5D,
            to.y,
            to.z + 0.5D,
            player.method_36454(),
            player.method_36455()
        );

        player.method_6092(new class_1293(
            class_1294.field_5919,
            8,
            0,
            false,
            false,
            false
        ));
    }

    /**
     * Offsets are taken from the block centre (x + 0.5, y, z + 0.5), so the zone's shape is
     * decided by RayonVisualProfile. Example: a player at 10.7, 64, -4.2 and a point at 10, 64, -5
     * give offsets 0.2, 0, 0.3.
     */
    private static boolean isInside(final class_3222 player, final RayonPoint point) {
        final double centerX = point.x + 0.5D;
        final double centerZ = point.z + 0.5D;
        return RayonVisualProfile.isInsideTeleportCore(
            player.method_23317() - centerX,
            player.method_23318() - point.y,
            player.method_23321() - centerZ
        );
    }

    /**
     * Linear search by id. A new rayon is appended with the default delay and no points.
     */
    private static Rayon findOrCreate(final RayonData data, final int id) {
        for (final Rayon rayon : data.rayons) {
            if (rayon.id == id) {
                return rayon;
            }
        }

        final Rayon rayon = new Rayon();
        rayon.id = id;
        rayon.delaySeconds = DEFAULT_DELAY_SECONDS;
        data.rayons.add(rayon);
        return rayon;
    }

    private static class_3218 getWorld(final MinecraftServer server, final String worldId) {
        // method_12829 yields null for a malformed id, and that is checked here.
        // server.method_3847 may also return null, which every caller checks.
        final class_2960 identifier = class_2960.method_12829(worldId);
        if (identifier == null) {
            return null;
        }

        final class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, identifier);
        return server.method_3847(key);
    }

    private static String format(final RayonPoint point) {
        if (point == null) {
            return "non défini";
        }

        // Each coordinate is rounded for display, for example 10.6 becomes 11.
        return Math.round(point.x)
            + " "
            + Math.round(point.y)
            + " "
            + Math.round(point.z);
    }

    private static RayonData load(final MinecraftServer server) {
        if (cachedServer == server && cachedData != null) {
            return cachedData;
        }

        cachedServer = server;
        // On a cache miss the file is read with an empty RayonData as the fallback and sanitize as
        // the post-load hook.
        cachedData = SafeJsonStorage.load(getFile(server), GSON, RayonData.class, RayonData::new, RayonData::sanitize, "rayons.json");
        return cachedData;
    }

    private static void save(final MinecraftServer server, final RayonData data) {
        // The cache is set before writing, so later loads return this object without reading the
        // file.
        cachedServer = server;
        cachedData = data;
        SafeJsonStorage.save(getFile(server), GSON, data, "rayons.json");
    }

    private static Path getFile(final MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
            .resolve("renrenix-rp")
            .resolve("rayons.json");
    }

    public static void sync(final class_3222 player) {
        if (ServerPlayNetworking.canSend(player, RenrenixPackets.RAYON_RENDER_SYNC)) {
            ServerPlayNetworking.send(
                player,
                RenrenixPackets.RAYON_RENDER_SYNC,
                writeRenderState(player.method_5682())
            );
        }
    }

    public static void broadcast(final MinecraftServer server) {
        // L'état de rendu est sérialisé une fois puis copié pour chaque client.
        final class_2540 state = writeRenderState(server);
        for (final class_3222 player : server.method_3760().method_14571()) {
            if (ServerPlayNetworking.canSend(player, RenrenixPackets.RAYON_RENDER_SYNC)) {
                // Each send gets its own copy of the serialized bytes, so sending to one client
                // does not consume the buffer used for the next.
                ServerPlayNetworking.send(player, RenrenixPackets.RAYON_RENDER_SYNC, new class_2540(state.copy()));
            }
        }
    }

    /**
     * Layout: a count via method_10804, then for each point its world string (limit 128) and x, y,
     * z as doubles. Points come in id order, with tp1 before tp2 and unset points skipped.
     */
    private static class_2540 writeRenderState(final MinecraftServer server) {
        final List<RayonPoint> points = new ArrayList<>();
        for (final Rayon rayon : list(server)) {
            if (rayon.tp1 != null) {
                points.add(rayon.tp1);
            }
            if (rayon.tp2 != null) {
                points.add(rayon.tp2);
            }
        }
        final class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10804(points.size());
        for (final RayonPoint point : points) {
            buf.method_10788(point.world, 128);
            buf.writeDouble(point.x);
            buf.writeDouble(point.y);
            buf.writeDouble(point.z);
        }
        return buf;
    }

    private static final class RayonData {
        private List<Rayon> rayons = new ArrayList<>();

        /**
         * A null list becomes empty and delays below 1 are raised to 1. No upper bound is applied
         * here, unlike setDelay's 300.
         */
        private void sanitize() {
            if (rayons == null) {
                rayons = new ArrayList<>();
            }

            for (final Rayon rayon : rayons) {
                rayon.delaySeconds = Math.max(1, rayon.delaySeconds);
            }
        }
    }

    public static final class Rayon {
        public int id;
        public RayonPoint tp1;
        public RayonPoint tp2;
        public int delaySeconds = DEFAULT_DELAY_SECONDS;
    }

    /**
     * The constructor is private, so points come only from setPoint or from Gson when the file is
     * loaded.
     */
    public static final class RayonPoint {
        public String world;
        public double x;
        public double y;
        public double z;

        private RayonPoint(
            final String world,
            final double x,
            final double y,
            final double z
        ) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
