/*
 * Keeps named two-ended teleport rays in a JSON file under the world save, caches them in memory
 * for one server instance, and moves players who step into one end to the other end. The setPoint,
 * setDelay and delete methods follow one pattern: load the cache, take a deep copy, edit the
 * cached objects in place, then save. If the save fails, the copy goes back into the cache and the
 * storage entry is invalidated before an exception is thrown. tick uses static, shared entry state
 * and cooldown maps keyed by player and ray. Whenever points change or a ray is deleted, the
 * defined points are serialized and sent to every client that accepts the sync channel.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;
import fr.renrenix.rp.visual.DiscreetRayVisualProfile;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class DiscreetRayTeleportManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int DEFAULT_DELAY_SECONDS = 2;
    private static final int MAX_ID_LENGTH = 32;
    /**
     * Maps a "player:rayId" key to the epoch millisecond until which that key cannot teleport;
     * tick removes entries once that time is reached.
     */
    private static final Map<String, Long> TELEPORT_COOLDOWNS = new HashMap<>();
    /**
     * Holds the keys that were inside either end of a ray on the previous tick, so a teleport
     * fires only on entry.
     */
    private static final Set<String> INSIDE_LAST_TICK = new HashSet<>();
    /**
     * The cache is reused only when load gets the very same server object, compared by reference.
     */
    private static MinecraftServer cachedServer;
    private static RayData cachedData;

    private DiscreetRayTeleportManager() {}

    /**
     * Trims and lowercases the id, then accepts 1 to 32 characters of a-z, 0-9, '_' or '-';
     * anything else becomes "", which callers treat as invalid. For example " Gate_1 " becomes
     * "gate_1", while a 33-character id or "a b" becomes "".
     */
    public static String normalizeId(String rawId) {
        if (rawId == null) {
            return "";
        }
        String id = rawId.trim().toLowerCase(Locale.ROOT);
        return id.length() <= MAX_ID_LENGTH && id.matches("[a-z0-9_-]+") ? id : "";
    }

    /**
     * A pointIndex of 2 sets end B and any other value sets end A; the ray is created if it
     * doesn't exist. Clients are told only after the save succeeds.
     */
    public static SmallRay setPoint(
            MinecraftServer server,
            net.minecraft.class_3218 world,
            String rawId,
            int pointIndex,
            class_243 position
    ) {
        String id = requireId(rawId);
        if (position == null
                || !Double.isFinite(position.field_1352)
                || !Double.isFinite(position.field_1351)
                || !Double.isFinite(position.field_1350)) {
            throw new IllegalArgumentException("Position de rayon invalide");
        }

        RayData data = load(server);
        // The snapshot is needed because findOrCreate and the point assignment change the cached
        // objects directly; rollback restores this copy.
        RayData before = copy(data);
        SmallRay ray = findOrCreate(data, id);
        RayPoint point = new RayPoint(
                world.method_27983().method_29177().toString(),
                position.field_1352,
                position.field_1351,
                position.field_1350
        );
        if (pointIndex == 2) {
            ray.pointB = point;
        } else {
            ray.pointA = point;
        }

        if (!save(server, data)) {
            rollback(server, before);
            throw new IllegalStateException("Impossible de sauvegarder le petit rayon.");
        }
        broadcast(server);
        return ray;
    }

    public static SmallRay setDelay(MinecraftServer server, String rawId, int seconds) {
        String id = requireId(rawId);
        RayData data = load(server);
        RayData before = copy(data);
        SmallRay ray = findOrCreate(data, id);
        // Clamps the delay to 1..300, so 0 becomes 1 and 500 becomes 300. There is no broadcast
        // because the render state carries only points.
        ray.delaySeconds = Math.max(1, Math.min(300, seconds));
        if (!save(server, data)) {
            rollback(server, before);
            throw new IllegalStateException("Impossible de sauvegarder le délai du petit rayon.");
        }
        return ray;
    }

    /**
     * Returns false for an invalid id or when no ray matches, without writing the file.
     */
    public static boolean delete(MinecraftServer server, String rawId) {
        String id = normalizeId(rawId);
        if (id.isEmpty()) {
            return false;
        }
        RayData data = load(server);
        RayData before = copy(data);
        boolean removed = data.rays.removeIf(ray -> id.equals(ray.id));
        if (removed) {
            if (!save(server, data)) {
                rollback(server, before);
                throw new IllegalStateException("Impossible de sauvegarder la suppression du petit rayon.");
            }
            broadcast(server);
        }
        return removed;
    }

    public static List<SmallRay> list(MinecraftServer server) {
        // The list is new and sorted by id, but its elements are the same SmallRay objects held in
        // the cache.
        return load(server).rays.stream().sorted(Comparator.comparing(ray -> ray.id)).toList();
    }

    public static boolean isComplete(SmallRay ray) {
        return ray != null && ray.pointA != null && ray.pointB != null;
    }

    /**
     * The ray must be non-null; an unset end prints "non défini" and coordinates are rounded to
     * whole numbers.
     */
    public static String summary(SmallRay ray) {
        return "Petit rayon " + ray.id
                + " | A : " + format(ray.pointA)
                + " | B : " + format(ray.pointB)
                + " | Délai : " + ray.delaySeconds + "s";
    }

    public static void tick(MinecraftServer server) {
        List<SmallRay> rays = list(server);
        long now = System.currentTimeMillis();
        Set<String> insideNow = new HashSet<>();
        for (SmallRay ray : rays) {
            // Each ray is checked in both directions, A to B and B to A; a ray missing either end
            // does nothing.
            tickPoint(server, ray, ray.pointA, ray.pointB, now, insideNow);
            tickPoint(server, ray, ray.pointB, ray.pointA, now, insideNow);
        }
        // Keys for players no longer inside any end are dropped, so their next entry triggers
        // again.
        INSIDE_LAST_TICK.retainAll(insideNow);
        TELEPORT_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    private static void tickPoint(
            MinecraftServer server,
            SmallRay ray,
            RayPoint from,
            RayPoint to,
            long now,
            Set<String> insideNow
    ) {
        if (from == null || to == null) {
            return;
        }
        net.minecraft.class_3218 sourceWorld = getWorld(server, from.world);
        if (sourceWorld == null) {
            return;
        }

        for (class_3222 player : server.method_3760().method_14571()) {
            if (player.method_37908() != sourceWorld || !player.method_5805() || !isInside(player, from)) {
                continue;
            }
            // Both ends of a ray share this key. After a teleport from A to B, the player stands
            // inside B on the next tick, but the key is already in INSIDE_LAST_TICK, so they are
            // not sent back until they leave B and re-enter.
            String key = player.method_5845() + ":" + ray.id;
            insideNow.add(key);
            // Only trigger when the player enters the zone, not while staying inside it.
            if (INSIDE_LAST_TICK.add(key)) {
                teleport(player, ray, to, key, now);
            }
        }
    }

    private static void teleport(class_3222 player, SmallRay ray, RayPoint target, String key, long now) {
        // An entry during the cooldown is ignored. It still counts as inside, so it won't retry
        // until the player leaves and enters again.
        if (TELEPORT_COOLDOWNS.getOrDefault(key, 0L) > now) {
            return;
        }
        net.minecraft.class_3218 targetWorld = getWorld(player.method_5682(), target.world);
        if (targetWorld == null) {
            // If the target world can't be resolved, the player gets an error and a 2-second
            // cooldown instead of being moved.
            player.method_7353(RpText.error("Petit rayon " + ray.id + " invalide : monde introuvable."), false);
            TELEPORT_COOLDOWNS.put(key, now + 2000L);
            return;
        }
        class_243 destination = new class_243(
                target.x + 0.5D,
                target.y,
                target.z + 0.5D
        );
        // The cooldown lasts max(1, delaySeconds) seconds; with the default 2 this is now + 2000
        // ms.
        TELEPORT_COOLDOWNS.put(key, now + Math.max(1, ray.delaySeconds) * 1000L);
        player.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5919, 6, 0, false, false, false));
        // A TELEPORT capability for this exact destination, tagged with the ray id, is granted
        // before the move is issued below.
        RenrenixSecurity.grantPosition(
                player,
                SecurityCapability.TELEPORT,
                "renrenix_rp:discreet_ray",
                targetWorld,
                destination,
                1.0D,
                2_000L,
                java.util.Map.of("ray", ray.id)
        );
        player.method_17356(net.minecraft.class_3417.field_14879, net.minecraft.class_3419.field_15248, 0.72F, 1.3F);
        player.method_14251(
                targetWorld,
                destination.field_1352,
                destination.field_1351,
                destination.field_1350,
                player.method_36454(),
                player.method_36455()
        );
    }

    private static boolean isInside(class_3222 player, RayPoint point) {
        // Measures the player's offset from the point, centred by +0.5 on x and z, and lets
        // DiscreetRayVisualProfile decide whether that offset falls in the teleport core.
        return DiscreetRayVisualProfile.isInsideTeleportCore(
                player.method_23317() - (point.x + 0.5D),
                player.method_23318() - point.y,
                player.method_23321() - (point.z + 0.5D)
        );
    }

    public static void forget(class_3222 player) {
        // The trailing ':' keeps one player's prefix from matching another key that merely starts
        // with the same characters.
        String prefix = player.method_5845() + ":";
        TELEPORT_COOLDOWNS.keySet().removeIf(key -> key.startsWith(prefix));
        INSIDE_LAST_TICK.removeIf(key -> key.startsWith(prefix));
    }

    /**
     * Besides clearing runtime maps, this drops the cache so the next load reads the file again.
     */
    public static void clearRuntime() {
        TELEPORT_COOLDOWNS.clear();
        INSIDE_LAST_TICK.clear();
        cachedServer = null;
        cachedData = null;
    }

    public static void sync(class_3222 player) {
        // Sends the current render state only if this client has registered the sync channel.
        if (ServerPlayNetworking.canSend(player, RenrenixPackets.DISCREET_RAY_RENDER_SYNC)) {
            ServerPlayNetworking.send(player, RenrenixPackets.DISCREET_RAY_RENDER_SYNC, writeRenderState(player.method_5682()));
        }
    }

    public static void broadcast(MinecraftServer server) {
        // The state is built once; each player gets a copy in its own buffer so that one send
        // reading the bytes cannot drain another's.
        net.minecraft.class_2540 state = writeRenderState(server);
        for (class_3222 player : server.method_3760().method_14571()) {
            if (ServerPlayNetworking.canSend(player, RenrenixPackets.DISCREET_RAY_RENDER_SYNC)) {
                ServerPlayNetworking.send(
                        player,
                        RenrenixPackets.DISCREET_RAY_RENDER_SYNC,
                        new net.minecraft.class_2540(state.copy())
                );
            }
        }
    }

    /**
     * Layout: the point count, then for each point its world id string (limit 128) and x, y and z
     * as doubles. Defined ends of incomplete rays are included too.
     */
    private static net.minecraft.class_2540 writeRenderState(MinecraftServer server) {
        List<RayPoint> points = new java.util.ArrayList<>();
        for (SmallRay ray : list(server)) {
            if (ray.pointA != null) {
                points.add(ray.pointA);
            }
            if (ray.pointB != null) {
                points.add(ray.pointB);
            }
        }
        net.minecraft.class_2540 buffer = new net.minecraft.class_2540(Unpooled.buffer());
        buffer.method_10804(points.size());
        for (RayPoint point : points) {
            buffer.method_10788(point.world, 128);
            buffer.writeDouble(point.x);
            buffer.writeDouble(point.y);
            buffer.writeDouble(point.z);
        }
        return buffer;
    }

    private static SmallRay findOrCreate(RayData data, String id) {
        for (SmallRay ray : data.rays) {
            if (id.equals(ray.id)) {
                return ray;
            }
        }
        // A new ray has no points and the default 2-second delay. It is added to the cached data,
        // so it persists only if the caller saves.
        SmallRay ray = new SmallRay();
        ray.id = id;
        data.rays.add(ray);
        return ray;
    }

    private static String requireId(String rawId) {
        String id = normalizeId(rawId);
        if (id.isEmpty()) {
            throw new IllegalArgumentException(
                    "Identifiant attendu : 1 à " + MAX_ID_LENGTH + " lettres, chiffres, tirets ou underscores"
            );
        }
        return id;
    }

    private static String format(RayPoint point) {
        if (point == null) {
            return "non défini";
        }
        return Math.round(point.x) + " " + Math.round(point.y) + " " + Math.round(point.z);
    }

    private static net.minecraft.class_3218 getWorld(MinecraftServer server, String worldId) {
        // Returns null when the id cannot be parsed or no world with that key is loaded on this
        // server.
        class_2960 identifier = class_2960.method_12829(worldId);
        if (identifier == null) {
            return null;
        }
        return server.method_3847(class_5321.method_29179(class_7924.field_41223, identifier));
    }

    private static RayData load(MinecraftServer server) {
        // On a miss, SafeJsonStorage reads the file, using an empty RayData as the fallback and
        // sanitize as the cleanup step.
        if (cachedServer == server && cachedData != null) {
            return cachedData;
        }
        cachedServer = server;
        cachedData = SafeJsonStorage.load(
                file(server), GSON, RayData.class, RayData::new, RayData::sanitize, "discreet-rays.json"
        );
        return cachedData;
    }

    private static boolean save(MinecraftServer server, RayData data) {
        boolean saved = SafeJsonStorage.save(file(server), GSON, data, "discreet-rays.json");
        // The cache is updated only on success. On failure it still holds the edited objects,
        // which rollback then replaces.
        if (saved) {
            cachedServer = server;
            cachedData = data;
        }
        return saved;
    }

    private static void rollback(MinecraftServer server, RayData before) {
        cachedServer = server;
        cachedData = before;
        // The snapshot becomes the cache, and the storage entry for the file is invalidated.
        SafeJsonStorage.invalidate(file(server));
    }

    /**
     * Copies every ray and point, so later edits to the cached objects don't reach the snapshot.
     */
    private static RayData copy(RayData source) {
        RayData copy = new RayData();
        copy.rays = new java.util.ArrayList<>(source.rays.size());
        for (SmallRay ray : source.rays) {
            SmallRay duplicate = new SmallRay();
            duplicate.id = ray.id;
            duplicate.delaySeconds = ray.delaySeconds;
            duplicate.pointA = copy(ray.pointA);
            duplicate.pointB = copy(ray.pointB);
            copy.rays.add(duplicate);
        }
        return copy;
    }

    private static RayPoint copy(RayPoint point) {
        return point == null ? null : new RayPoint(point.world, point.x, point.y, point.z);
    }

    private static Path file(MinecraftServer server) {
        // The file is renrenix-rp/discreet-rays.json under the server's world save directory.
        return server.method_27050(net.minecraft.class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("discreet-rays.json");
    }

    private static final class RayData {
        private List<SmallRay> rays = new java.util.ArrayList<>();

        /**
         * Turns a null list into an empty one, removes null rays, normalizes ids, drops invalid or
         * duplicate ids (keeping the first), and clamps delays to 1..300. For example, ids "Gate"
         * and "gate" both normalize to "gate", so the second is removed.
         */
        private void sanitize() {
            if (rays == null) {
                rays = new java.util.ArrayList<>();
            }
            Set<String> ids = new HashSet<>();
            rays.removeIf(ray -> {
                if (ray == null) {
                    return true;
                }
                ray.id = normalizeId(ray.id);
                return ray.id.isEmpty() || !ids.add(ray.id);
            });
            for (SmallRay ray : rays) {
                ray.delaySeconds = Math.max(1, Math.min(300, ray.delaySeconds));
            }
        }
    }

    public static final class SmallRay {
        public String id = "";
        public RayPoint pointA;
        public RayPoint pointB;
        public int delaySeconds = DEFAULT_DELAY_SECONDS;
    }

    public static final class RayPoint {
        public String world;
        public double x;
        public double y;
        public double z;

        /**
         * The constructor is private, so only this manager creates points, through setPoint and
         * copy.
         */
        private RayPoint(String world, double x, double y, double z) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
