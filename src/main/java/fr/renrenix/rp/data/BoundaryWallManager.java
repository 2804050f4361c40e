/*
 * Stores boundary walls in a JSON file under the server's save directory and enforces them on
 * every server tick. The wall document is loaded once per server into static fields, and every
 * query and mutation works on that same in-memory document. A mutation saves at once; if the save
 * fails, the in-memory change is undone and the cache dropped so the file is reread. Each tick,
 * every online player in a dimension with enabled walls is checked for crossing a wall since the
 * last tick. A player who crossed is moved back to a remembered safe point, the nearest free wall
 * face or the world spawn, or is frozen when none fits. Per-player state lives in PLAYERS until
 * forget or clearRuntime removes it.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.network.BoundaryWallEffect;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2806;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4076;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class BoundaryWallManager {
    /**
     * Enforced by create and by normalize, and also bounds the id search in firstAvailableId.
     */
    public static final int MAX_WALLS = 512;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Serves both as the minimum gap between two effects and as the delay before retrying a failed
     * correction.
     */
    private static final int EFFECT_COOLDOWN_TICKS = 20;
    /**
     * Holds each player's positions between ticks, keyed by UUID; entries stay until forget or
     * clearRuntime removes them.
     */
    private static final Map<UUID, PlayerRuntime> PLAYERS = new HashMap<>();
    /**
     * The walls handed out by list and get are the objects inside this cached document, so
     * changing one changes the cache directly.
     */
    private static MinecraftServer cachedServer;
    private static BoundaryWallData cachedData;

    private BoundaryWallManager() {
    }

    /**
     * Returns null when the cap is reached or the save fails. The casts are exact because
     * fromSelection builds the box from integers.
     */
    public static BoundaryWall create(class_3218 world, String name, class_2338 first, class_2338 second) {
        BoundaryWallData data = load(world.method_8503());
        if (data.walls.size() >= MAX_WALLS) return null;
        class_238 box = BoundaryWallGeometry.fromSelection(first, second);
        BoundaryWall wall = new BoundaryWall();
        // May throw IllegalStateException when no free positive id is found.
        wall.id = data.allocateId();
        wall.name = cleanName(name);
        wall.world = world.method_27983().method_29177().toString();
        wall.minX = (int) box.field_1323;
        wall.minY = (int) box.field_1322;
        wall.minZ = (int) box.field_1321;
        wall.maxX = (int) box.field_1320;
        wall.maxY = (int) box.field_1325;
        wall.maxZ = (int) box.field_1324;
        wall.enabled = true;
        wall.createdAt = Instant.now().toString();
        data.walls.add(wall);
        // On failure the wall is removed again and the cache invalidated, so the next load rereads
        // the file rather than keeping an unsaved wall.
        if (!save(world.method_8503(), data)) {
            data.walls.remove(wall);
            invalidate(world.method_8503());
            return null;
        }
        return wall;
    }

    public static List<BoundaryWall> list(MinecraftServer server) {
        // The sorted list is new, but its elements are the cached wall objects.
        return load(server).walls.stream().sorted(Comparator.comparingInt(wall -> wall.id)).toList();
    }

    public static BoundaryWall get(MinecraftServer server, int id) {
        for (BoundaryWall wall : load(server).walls) if (wall.id == id) return wall;
        return null;
    }

    public static boolean delete(MinecraftServer server, int id) {
        BoundaryWallData data = load(server);
        // get reads the same cached document as data, so removing the found object removes it from
        // the list that is saved.
        BoundaryWall removed = get(server, id);
        if (removed == null || !data.walls.remove(removed)) return false;
        if (!save(server, data)) {
            data.walls.add(removed);
            // Re-sorting after putting the wall back restores the id order that normalize set up.
            data.walls.sort(Comparator.comparingInt(wall -> wall.id));
            invalidate(server);
            return false;
        }
        return true;
    }

    /**
     * Returns the wall without saving when the flag already matches; returns null for an unknown
     * id or a failed save.
     */
    public static BoundaryWall setEnabled(MinecraftServer server, int id, boolean enabled) {
        BoundaryWall wall = get(server, id);
        if (wall == null) return null;
        boolean previous = wall.enabled;
        if (previous == enabled) return wall;
        wall.enabled = enabled;
        // load returns the cached document that holds this wall, so saving it persists the flag
        // just set.
        if (!save(server, load(server))) {
            wall.enabled = previous;
            invalidate(server);
            return null;
        }
        return wall;
    }

    public static boolean canBypass(class_3222 player) {
        return RenrenixPermissions.isStaff(player);
    }

    public static void tick(MinecraftServer server) {
        List<BoundaryWall> walls = list(server);
        int tick = server.method_3780();
        for (class_3222 player : server.method_3760().method_14571()) {
            String worldId = player.method_51469().method_27983().method_29177().toString();
            // Only enabled walls in the player's own dimension are considered, compared by the
            // dimension id string.
            List<BoundaryWall> localWalls = walls.stream().filter(wall -> wall.enabled && wall.world.equals(worldId)).toList();
            PlayerRuntime runtime = PLAYERS.computeIfAbsent(player.method_5667(), ignored -> new PlayerRuntime());
            class_243 current = player.method_19538();
            class_238 currentBody = player.method_5829();

            // After a dimension change, positions from the old dimension are dropped; the current
            // position counts as safe only when the body touches no wall.
            if (!worldId.equals(runtime.world)) {
                runtime.reset(worldId, current);
                if (!intersectsAny(localWalls, currentBody)) runtime.safe = current;
            }
            if (canBypass(player) || localWalls.isEmpty()) {
                runtime.observed = current;
                // Bypassing players are still tracked, but a position inside a wall is not
                // remembered as safe, so a later correction does not send them back into it.
                runtime.safe = intersectsAny(localWalls, currentBody) ? null : current;
                continue;
            }

            // On the first tick after a reset, previous equals current, so only the current
            // position is tested.
            class_243 previous = runtime.observed == null ? current : runtime.observed;
            List<BoundaryWall> hits = intersections(localWalls, currentBody, previous, current);
            if (hits.isEmpty()) {
                runtime.observed = current;
                runtime.safe = current;
                runtime.fallbackRetryAfterTick = 0;
                continue;
            }

            // The player is dismounted before correction, and the position and body are read again
            // because the player's position can change when dismounting.
            class_1297 vehicle = player.method_5765() ? player.method_5668() : null;
            if (vehicle != null) {
                // Stop the vehicle and dismount the player before correcting the position.
                vehicle.method_18799(class_243.field_1353);
                vehicle.field_6037 = true;
                player.method_5848();
                current = player.method_19538();
                currentBody = player.method_5829();
            }

            // Without a safe point, the freeze lasts until the retry tick, so the costly search
            // below runs at most once per EFFECT_COOLDOWN_TICKS.
            if (runtime.safe == null && tick < runtime.fallbackRetryAfterTick) {
                // No correction was found recently; freeze the player until the retry delay has passed.
                player.method_18799(class_243.field_1353);
                player.field_6037 = true;
                showEffect(player, runtime, tick);
                continue;
            }

            class_243 correction = safeCorrection(player, runtime.safe, hits, localWalls);
            if (correction == null) {
                player.method_18799(class_243.field_1353);
                player.field_6037 = true;
                // A failure at tick 1000 schedules the next search for tick 1020.
                runtime.fallbackRetryAfterTick = tick + EFFECT_COOLDOWN_TICKS;
                showEffect(player, runtime, tick);
                continue;
            }

            // Approve the correction, move the player, then move the former vehicle by the same offset if it fits.
            RenrenixSecurity.grantPosition(
                    player,
                    SecurityCapability.POSITION_CORRECTION,
                    "renrenix_rp:invisible_wall",
                    player.method_51469(),
                    correction,
                    0.75,
                    2000L
            );
            player.method_18799(class_243.field_1353);
            player.field_6037 = true;
            player.method_5859(correction.field_1352, correction.field_1351, correction.field_1350);
            // The vehicle is shifted by the player's displacement measured from the post-dismount
            // position.
            rollbackVehicle(player.method_51469(), vehicle, current, correction, localWalls);
            // The correction becomes both the starting point of the next tick's movement test and
            // the new safe point.
            runtime.observed = correction;
            runtime.safe = correction;
            runtime.fallbackRetryAfterTick = 0;
            showEffect(player, runtime, tick);
        }
    }

    public static void forget(class_3222 player) {
        PLAYERS.remove(player.method_5667());
    }

    /**
     * Clearing the cache means the next call reloads the wall file.
     */
    public static void clearRuntime() {
        PLAYERS.clear();
        cachedServer = null;
        cachedData = null;
    }

    private static List<BoundaryWall> intersections(List<BoundaryWall> walls, class_238 currentBody,
            class_243 previous, class_243 current) {
        List<BoundaryWall> hits = new ArrayList<>();
        for (BoundaryWall wall : walls) {
            if (BoundaryWallGeometry.intersectsMovement(wall.box(), currentBody, previous, current)) hits.add(wall);
        }
        return List.copyOf(hits);
    }

    /**
     * A static overlap test between boxes, unlike intersections, which also tests the path between
     * two feet positions.
     */
    private static boolean intersectsAny(List<BoundaryWall> walls, class_238 body) {
        for (BoundaryWall wall : walls) if (wall.box().method_994(body)) return true;
        return false;
    }

    /**
     * Tries, in order: the remembered safe point, the nearest free face of the group of walls
     * around the player, then the world spawn. Returns null when all three fail.
     */
    private static class_243 safeCorrection(class_3222 player, class_243 remembered, List<BoundaryWall> hits,
            List<BoundaryWall> walls) {
        // Prefer the last known safe position when it is still valid.
        if (remembered != null && validDestination(player, remembered, walls)) return remembered;

        List<BoundaryWall> candidateWalls = new ArrayList<>(hits.size());
        HashSet<Integer> visitedIds = new HashSet<>();
        // Cache each wall's box once per correction.
        Map<Integer, class_238> wallBoxes = new HashMap<>();
        for (BoundaryWall hit : hits) {
            if (visitedIds.add(hit.id)) candidateWalls.add(hit);
        }
        // Also include walls the player is currently standing in.
        class_238 standingBody = player.method_5829();
        for (BoundaryWall wall : walls) {
            class_238 wallBox = wallBoxes.computeIfAbsent(wall.id, ignored -> wall.box());
            if (wallBox.method_994(standingBody) && visitedIds.add(wall.id)) candidateWalls.add(wall);
        }
        // Grow the set with every wall that blocks an exit candidate of a wall already in it.
        for (int index = 0; index < candidateWalls.size(); index++) {
            BoundaryWall component = candidateWalls.get(index);
            for (class_243 candidate : BoundaryWallGeometry.outsideCandidates(
                    wallBoxes.computeIfAbsent(component.id, ignored -> component.box()),
                    standingBody,
                    player.method_19538())) {
                // The exit body is the current body shifted by the difference between the
                // candidate and the player's position.
                class_238 candidateBody = standingBody.method_997(candidate.method_1020(player.method_19538()));
                for (BoundaryWall blocker : walls) {
                    class_238 blockerBox = wallBoxes.computeIfAbsent(blocker.id, ignored -> blocker.box());
                    if (blockerBox.method_994(candidateBody) && visitedIds.add(blocker.id)) {
                        candidateWalls.add(blocker);
                    }
                }
            }
        }

        List<class_243> candidates = new ArrayList<>(candidateWalls.size() * 6);
        for (BoundaryWall hit : candidateWalls) {
            candidates.addAll(BoundaryWallGeometry.outsideCandidates(
                    wallBoxes.computeIfAbsent(hit.id, ignored -> hit.box()),
                    standingBody,
                    player.method_19538()
            ));
        }
        // The candidates of every wall in the group are sorted together, so the nearest free exit
        // wins whichever wall it belongs to.
        candidates.sort(Comparator.comparingDouble(player.method_19538()::method_1025));
        for (class_243 candidate : candidates) if (validDestination(player, candidate, walls)) return candidate;

        // Fall back to the world spawn when no neighbouring face is safe.
        return safeWorldSpawnFallback(player, walls);
    }

    private static class_243 safeWorldSpawnFallback(class_3222 player, List<BoundaryWall> walls) {
        class_3218 world = player.method_51469();
        class_2338 spawn = world.method_43126();
        // Only use the spawn if its chunk is already loaded.
        if (world.method_8402(class_4076.method_18675(spawn.method_10263()), class_4076.method_18675(spawn.method_10260()),
                class_2806.field_12803, false) == null) {
            return null;
        }
        // Starting from the spawn's heightmap surface, up to nine heights, offsets 0 through 8,
        // are tried in one-block steps.
        class_2338 surface = world.method_8598(class_2902.class_2903.field_13203, spawn);
        class_243 base = class_243.method_24955(surface);
        for (int offset = 0; offset <= 8; offset++) {
            class_243 candidate = base.method_1031(0.0, offset, 0.0);
            if (validDestination(player, candidate, walls)) return candidate;
        }
        return null;
    }

    private static boolean validDestination(class_3222 player, class_243 destination, List<BoundaryWall> walls) {
        // Non-finite coordinates are rejected before any box is built from them.
        if (!Double.isFinite(destination.field_1352) || !Double.isFinite(destination.field_1351)
                || !Double.isFinite(destination.field_1350)) {
            return false;
        }
        class_3218 world = player.method_51469();
        class_243 delta = destination.method_1020(player.method_19538());
        // The test moves the player's current box, so the destination is checked with the player's
        // real size.
        class_238 candidateBody = player.method_5829().method_997(delta);
        return validBodyDestination(world, player, candidateBody, walls);
    }

    private static void rollbackVehicle(class_3218 world, class_1297 vehicle, class_243 playerOrigin,
            class_243 playerDestination, List<BoundaryWall> walls) {
        // Returns at once when there is no vehicle or its method_31481 check holds.
        if (vehicle == null || vehicle.method_31481()) return;
        class_243 delta = playerDestination.method_1020(playerOrigin);
        class_243 destination = vehicle.method_19538().method_1019(delta);
        class_238 candidateBody = vehicle.method_5829().method_997(delta);
        // A vehicle whose shifted box fails the checks stays where it is, while the player has
        // already been moved.
        if (!validBodyDestination(world, vehicle, candidateBody, walls)) return;
        vehicle.method_18799(class_243.field_1353);
        vehicle.field_6037 = true;
        vehicle.method_5859(destination.field_1352, destination.field_1351, destination.field_1350);
    }

    private static boolean validBodyDestination(class_3218 world, class_1297 entity, class_238 candidateBody,
            List<BoundaryWall> walls) {
        // Checks run in order: world height limits, world border, loaded chunks, wall overlap,
        // then the world's method_8587 test for the entity.
        if (candidateBody.field_1322 < world.method_31607() || candidateBody.field_1325 > world.method_31600()
                || !world.method_8621().method_11966(candidateBody)) {
            return false;
        }
        // Reject destinations in chunks that are not loaded.
        int minChunkX = class_4076.method_18675(class_3532.method_15357(candidateBody.field_1323));
        // Subtracting 1.0E-6 keeps a box that ends exactly on a boundary, such as maxX 32.0, from
        // flooring to block 32 and adding the next column.
        int maxChunkX = class_4076.method_18675(class_3532.method_15357(candidateBody.field_1320 - 1.0E-6));
        int minChunkZ = class_4076.method_18675(class_3532.method_15357(candidateBody.field_1321));
        int maxChunkZ = class_4076.method_18675(class_3532.method_15357(candidateBody.field_1324 - 1.0E-6));
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (world.method_8402(chunkX, chunkZ, class_2806.field_12803, false) == null) return false;
            }
        }
        if (intersectsAny(walls, candidateBody)) return false;
        return world.method_8587(entity, candidateBody);
    }

    private static void showEffect(class_3222 player, PlayerRuntime runtime, int tick) {
        // Because lastEffectTick starts at Integer.MIN_VALUE / 2, the first call always passes and
        // the subtraction cannot overflow.
        if (tick - runtime.lastEffectTick < EFFECT_COOLDOWN_TICKS) return;
        runtime.lastEffectTick = tick;
        // The effect lasts 50 ticks at amplifier 0 with its three flags false; the sound plays at
        // the player's block position.
        player.method_6092(new class_1293(class_1294.field_38092, 50, 0, false, false, false));
        player.method_51469().method_8396(null, player.method_24515(),
                class_3417.field_14879, class_3419.field_15248, 0.65F, 0.55F);
        BoundaryWallEffect.send(player);
    }

    private static BoundaryWallData load(MinecraftServer server) {
        // Reuse the cached document while the server is the same.
        if (cachedServer == server && cachedData != null) return cachedData;
        cachedServer = server;
        cachedData = SafeJsonStorage.load(file(server), GSON, BoundaryWallData.class,
                BoundaryWallData::new, BoundaryWallData::normalize, "boundary-walls.json");
        return cachedData;
    }

    private static boolean save(MinecraftServer server, BoundaryWallData data) {
        // Returns false on failure, and every caller then undoes its in-memory change.
        return SafeJsonStorage.save(file(server), GSON, data, "boundary-walls.json");
    }

    /**
     * Both the storage layer's cache for this file and the static cache are dropped.
     */
    private static void invalidate(MinecraftServer server) {
        SafeJsonStorage.invalidate(file(server));
        cachedServer = null;
        cachedData = null;
    }

    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("boundary-walls.json");
    }

    private static String cleanName(String raw) {
        // Whitespace is trimmed and collapsed: "  Mur   nord " becomes "Mur nord"; null or blank
        // input falls back to the default name, and the result is cut to 48 characters.
        String clean = raw == null ? "" : raw.trim().replaceAll("\\s+", " ");
        if (clean.isBlank()) clean = "Frontière RP";
        return clean.length() <= 48 ? clean : clean.substring(0, 48);
    }

    /**
     * observed is the position seen on the last check, safe the last position outside every wall
     * (null when unknown), and a fallbackRetryAfterTick of 0 means no retry delay.
     */
    private static final class PlayerRuntime {
        private String world = "";
        private class_243 observed;
        private class_243 safe;
        private int lastEffectTick = Integer.MIN_VALUE / 2;
        private int fallbackRetryAfterTick;

        private void reset(String nextWorld, class_243 current) {
            world = nextWorld;
            observed = current;
            safe = null;
            lastEffectTick = Integer.MIN_VALUE / 2;
            fallbackRetryAfterTick = 0;
        }
    }

    /**
     * Mirrors the JSON document: the wall list and the next id to try.
     */
    private static final class BoundaryWallData {
        private List<BoundaryWall> walls = new ArrayList<>();
        private int nextId = 1;

        /**
         * Searches from nextId for the first positive id not in use: with ids 1, 2 and 4 and
         * nextId 3, it returns 3 and sets nextId to 4.
         */
        private int allocateId() {
            HashSet<Integer> used = new HashSet<>();
            walls.stream().map(wall -> wall.id).filter(id -> id > 0).forEach(used::add);
            int allocated = firstAvailableId(used, nextId);
            if (allocated < 1) throw new IllegalStateException("No positive boundary-wall id is available");
            nextId = nextPositiveId(allocated);
            return allocated;
        }

        private void normalize() {
            if (walls == null) walls = new ArrayList<>();
            // Walls that are null, have no dimension id, or whose id fails to parse in
            // class_2960.method_12829 are dropped before the cap applies.
            walls.removeIf(wall -> wall == null || wall.world == null || class_2960.method_12829(wall.world) == null);
            if (walls.size() > MAX_WALLS) walls = new ArrayList<>(walls.subList(0, MAX_WALLS));
            walls.forEach(BoundaryWall::normalize);
            HashSet<Integer> ids = new HashSet<>();
            for (BoundaryWall wall : walls) {
                // Duplicate and non-positive ids get the lowest free id: ids 3, 3, 0 become 3, 1,
                // 2.
                if (wall.id <= 0 || !ids.add(wall.id)) {
                    wall.id = firstAvailableId(ids, 1);
                    ids.add(wall.id);
                }
            }
            // nextId is kept when still free, otherwise moved forward to the next free id.
            nextId = firstAvailableId(ids, nextId);
            walls.sort(Comparator.comparingInt(wall -> wall.id));
        }

        /**
         * Tries MAX_WALLS + 1 consecutive ids from preferred, or from 1 when preferred is not
         * positive, and returns -1 when all are taken.
         */
        private static int firstAvailableId(HashSet<Integer> used, int preferred) {
            int candidate = preferred > 0 ? preferred : 1;
            for (int attempts = 0; attempts <= MAX_WALLS; attempts++) {
                if (!used.contains(candidate)) return candidate;
                candidate = nextPositiveId(candidate);
            }
            return -1;
        }

        private static int nextPositiveId(int current) {
            // Integer.MAX_VALUE wraps to 1, so ids never become zero or negative.
            return current == Integer.MAX_VALUE ? 1 : current + 1;
        }
    }

    /**
     * Public fields are written to JSON as they are; the max coordinates are exclusive, matching
     * fromSelection.
     */
    public static final class BoundaryWall {
        public int id;
        public String name = "Frontière RP";
        public String world = "minecraft:overworld";
        public int minX;
        public int minY;
        public int minZ;
        public int maxX = 1;
        public int maxY = 1;
        public int maxZ = 1;
        public boolean enabled = true;
        public String createdAt = "";

        public class_238 box() {
            return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
        }

        public String format() {
            // One is subtracted from each max so the text shows the last block included, as
            // selected.
            return "#" + id + " · " + name + " · " + (enabled ? "ACTIF" : "INACTIF") + " · " + world
                    + " · " + minX + " " + minY + " " + minZ + " → " + (maxX - 1) + " " + (maxY - 1) + " " + (maxZ - 1);
        }

        /**
         * Inverted bounds are swapped and each axis is at least one block thick: minX 5 and maxX 2
         * become 2 and 5, while minX 3 and maxX 3 become 3 and 4.
         */
        private void normalize() {
            name = cleanName(name);
            int lowX = Math.min(minX, maxX);
            int lowY = Math.min(minY, maxY);
            int lowZ = Math.min(minZ, maxZ);
            int highX = Math.max(minX, maxX);
            int highY = Math.max(minY, maxY);
            int highZ = Math.max(minZ, maxZ);
            minX = lowX;
            minY = lowY;
            minZ = lowZ;
            maxX = Math.max(lowX + 1, highX);
            maxY = Math.max(lowY + 1, highY);
            maxZ = Math.max(lowZ + 1, highZ);
            if (createdAt == null) createdAt = "";
        }
    }
}
