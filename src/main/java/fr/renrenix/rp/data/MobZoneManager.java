/*
 * Keeps a JSON-backed registry of mob zones and allowed-spawn boxes, repopulates each zone with
 * one mob type up to a quota, and decides which mobs are blocked outside them. Mobs spawned by a
 * zone carry a zone tag and a slot tag. Each zone records, per slot, the owner UUID, the chunk
 * where that owner was last seen and a captured profile string reused when the slot respawns.
 * tickSpawns and cleanupOutsideZones each do a bounded amount of work per call and resume from
 * static cursors, while entity load and unload events keep the slots in step. All state goes
 * through load(), which caches the parsed file and rechecks its modification time at most every
 * five seconds, and save(), which refreshes that cache.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.class_1267;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1307;
import net.minecraft.class_1308;
import net.minecraft.class_1311;
import net.minecraft.class_1317;
import net.minecraft.class_1407;
import net.minecraft.class_1480;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3486;
import net.minecraft.class_3730;
import net.minecraft.class_3959;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class MobZoneManager {
    /**
     * Pretty-printed Gson instance used for every read and write of mob-zones.json through
     * SafeJsonStorage.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Applied only to zones with a fixed maxMobs; zones with maxMobs 0 (automatic quota) get a
     * delay of 0 from defaultRespawnDelay.
     */
    private static final int DEFAULT_RESPAWN_DELAY_SECONDS = 60;

    /** Limite le nombre de réapparitions déclenchées par zone à chaque contrôle périodique. */
    private static final int MAX_RESPAWN_BATCH = 12;
    /** Répartit le travail de repeuplement sur plusieurs passages. */
    private static final int MAX_ZONES_PER_SPAWN_TICK = 4;
    /** Limite les joueurs examinés par passage de nettoyage avant d'avancer dans le curseur. */
    private static final int MAX_PLAYERS_PER_CLEANUP = 2;
    /** Limite le nombre de mobs éloignés retirés à chaque passage de nettoyage. */
    private static final int MAX_DISTANT_DESPAWNS_PER_CLEANUP = 12;
    /**
     * Minimum dot product between a player's normalized look vector and the normalized direction
     * to a candidate. A value of 0.25 accepts targets up to about 75.5 degrees off the look axis.
     */
    private static final double DIRECT_VIEW_CONE_COSINE = 0.25;
    /**
     * While this window is open after a load or save, load() returns the cached data without
     * touching the file system.
     */
    private static final long CACHE_RECHECK_MS = 5_000L;

    /**
     * A zone tag is this prefix plus the zone id, e.g. zone 7 gives "renrenix_mobzone_7".
     * sourceZoneId parses the remainder as an int.
     */
    private static final String ZONE_TAG_PREFIX = "renrenix_mobzone_";
    /**
     * This prefix extends ZONE_TAG_PREFIX, so every slot tag also starts with the zone prefix, and
     * sourceZoneId skips slot tags before parsing. A slot tag reads prefix, zone id, underscore,
     * slot, e.g. zone 7 slot 2 gives "renrenix_mobzone_slot_7_2".
     */
    private static final String ZONE_SLOT_TAG_PREFIX = "renrenix_mobzone_slot_";
    /**
     * A mob found inside an allowed-spawn box receives this prefix plus the box id. From then on
     * the mob passes shouldBlock through the tag even after it leaves the box, as long as a box
     * with that id, mob and world still exists.
     */
    private static final String ALLOWED_SPAWN_TAG_PREFIX = "renrenix_allowed_spawn_";
    /**
     * Holds keys of the form mobId|operation|exceptionClass so that each distinct failure is
     * logged once. Access is synchronized on the set itself, and clearCache empties it.
     */
    private static final Set<String> MOD_COMPATIBILITY_WARNINGS = new HashSet<>();

    /**
     * Keys removed from a captured profile by sanitizeProfile, so a respawned slot reuses the
     * stored look and settings but not the identity, position, motion, health, links or tags of
     * the earlier entity.
     */
    private static final List<String> TRANSIENT_PROFILE_KEYS = List.of(
        "UUID", "UUIDMost", "UUIDLeast", "Pos", "Motion", "Rotation", "Health",
        "AbsorptionAmount", "HurtTime", "HurtByTimestamp", "DeathTime", "FallDistance",
        "Fire", "Air", "OnGround", "PortalCooldown", "TicksFrozen", "ActiveEffects",
        "InLove", "LoveCause", "ForcedAge", "SleepTimer", "AttackTime", "NoActionTime",
        "ConversionTime", "DrownedConversionTime", "StrayConversionTime", "InWaterTime",
        "TimeInOverworld", "Leash", "Passengers", "Tags", "Brain", "AngerTime",
        "AngryAt", "PersistenceRequired"
    );

    /**
     * Bit flags built by zoneMembershipFlags. WORLD means some zone exists in the mob's world, MOB
     * means one of those zones is for the mob's type, and INSIDE means such a zone contains the
     * position. For example, 3 means the type has a zone in this world but the mob stands outside
     * it.
     */
    static final int MEMBERSHIP_WORLD = 1;
    static final int MEMBERSHIP_MOB = 2;
    static final int MEMBERSHIP_INSIDE = 4;

    /**
     * Index into data.zones where the next tickSpawns pass starts. It is reduced with floorMod
     * against the current size, so it stays usable after zones are removed.
     */
    private static int spawnCursor;
    /**
     * Index into the online player list where the next cleanupOutsideZones pass starts, reduced
     * with floorMod in the same way.
     */
    private static int cleanupPlayerCursor;
    /**
     * The cached* fields are written only by cache() and clearCache() and read by load(). All of
     * these run under the class lock, either directly or through the synchronized load and save.
     */
    private static ZoneData cachedData;
    private static Path cachedFile;
    /**
     * Long.MIN_VALUE can never equal a value from getModifiedAt, which returns -1, -2 or a
     * millisecond timestamp, so the first comparison never matches by accident.
     */
    private static long cachedModifiedAt = Long.MIN_VALUE;
    private static long cachedNextCheckAtMs;
    /**
     * Set under the class lock of registerLifecycle, so repeated or concurrent calls register the
     * two listeners only once.
     */
    private static boolean lifecycleRegistered;

    private MobZoneManager() {
    }

    /**
     * Enregistre une seule fois les événements de chargement et de déchargement des mobs,
     * afin de suivre ceux qui sont sourcés par une zone.
     */
    public static synchronized void registerLifecycle() {
        if (lifecycleRegistered) {
            return;
        }
        lifecycleRegistered = true;
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof class_1308 mob) {
                handleLoadedMob(world.method_8503(), mob);
            }
        });
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            if (entity instanceof class_1308 mob) {
                // When the unload reason is non-null and method_31486 returns true, the slot is
                // freed. For any other reason, including null, only the owner's chunk is recorded
                // and the slot stays reserved for the entity's return.
                class_1297.class_5529 reason = entity.method_35049();
                if (reason != null && reason.method_31486()) {
                    releaseDestroyedMob(world.method_8503(), mob);
                } else {
                    rememberOwnerLocation(world.method_8503(), mob);
                }
            }
        });
    }

    /**
     * Runs for every class_1308 loaded into a world. Mobs without a parsable zone tag return at
     * once, before any file access.
     */
    private static void handleLoadedMob(MinecraftServer server, class_1308 mob) {
        int zoneId = sourceZoneId(mob.method_5752());
        if (zoneId < 0) {
            return;
        }
        ZoneData data = load(server);
        // A mob whose zone id is tombstoned gets method_31472 called and is never reconciled,
        // because its zone no longer exists.
        if (data.deletedZoneIds.contains(zoneId)) {
            mob.method_31472();
            return;
        }
        rememberLoadedMob(server, mob, data);
    }

    /**
     * Looks up the mob's zone again and returns quietly if that zone is not in the data.
     * Reconciliation runs with releaseProvenMissing false, so a single load event can only assign
     * or confirm this mob's slot and never frees slots owned by other entities.
     */
    private static void rememberLoadedMob(MinecraftServer server, class_1308 mob, ZoneData data) {
        int zoneId = sourceZoneId(mob.method_5752());
        if (zoneId < 0) {
            return;
        }
        Zone zone = data.zones.stream()
            .filter(candidate -> candidate.id == zoneId)
            .findFirst()
            .orElse(null);
        if (zone == null) {
            return;
        }
        // method_5971 is called on every zone-sourced mob this class reconciles. The same call
        // appears in cleanup, shouldBlock and livingMobsBySource.
        mob.method_5971();
        RenrenixConfig config = RenrenixConfig.get(server);
        // The quota is the zone's own maxMobs when positive, otherwise the config default, with a
        // floor of 1. For example, maxMobs 0 with a config value of 6 gives 6, and a config value
        // of 0 gives 1.
        int maximum = Math.max(1, zone.maxMobs > 0 ? zone.maxMobs : config.mobZoneMaxPerZone);
        if (reconcileSlots(server, zone, List.of(mob), maximum, false).changed()) {
            save(server, data);
        }
    }

    /**
     * Creates a zone with an automatic quota (maxMobs 0) and no respawn delay.
     */
    public static Zone add(class_3218 world, String mob, int x1, int y1, int z1, int x2, int y2, int z2) {
        return add(world, mob, x1, y1, z1, x2, y2, z2, 0, 0);
    }

    /**
     * The delay comes from defaultRespawnDelay: 60 seconds when maxMobs is positive, otherwise 0.
     */
    public static Zone add(class_3218 world, String mob, int x1, int y1, int z1, int x2, int y2, int z2, int maxMobs) {
        return add(world, mob, x1, y1, z1, x2, y2, z2, maxMobs, defaultRespawnDelay(maxMobs));
    }

    public static Zone add(
        class_3218 world,
        String mob,
        int x1,
        int y1,
        int z1,
        int x2,
        int y2,
        int z2,
        int maxMobs,
        int respawnDelaySeconds
    ) {
        ZoneData data = load(world.method_8503());

        Zone zone = new Zone();
        // nextId stays above both active and tombstoned ids, so a new zone never takes an id whose
        // tagged mobs may still be stored on disk and purged on load.
        zone.id = data.nextId();
        zone.mob = normalizeMob(mob);
        zone.world = world.method_27983().method_29177().toString();
        zone.maxMobs = Math.max(0, maxMobs);
        zone.respawnDelaySeconds = Math.max(0, respawnDelaySeconds);
        // A lastKnownCount of -1 means no baseline yet. The first tickSpawns visit replaces it
        // with the counted total instead of treating the count as a drop.
        zone.lastKnownCount = -1;
        zone.nextRespawnTick = 0L;
        // Corners may be given in any order; each axis is stored as an inclusive min and max.
        zone.minX = Math.min(x1, x2);
        zone.minY = Math.min(y1, y2);
        zone.minZ = Math.min(z1, z2);
        zone.maxX = Math.max(x1, x2);
        zone.maxY = Math.max(y1, y2);
        zone.maxZ = Math.max(z1, z2);

        // Forces a height of at least three blocks inclusive. For example, y1 = y2 = 64 gives minY
        // 64 and maxY 66.
        if (zone.maxY - zone.minY < 2) {
            zone.maxY = zone.minY + 2;
        }

        data.deletedZoneIds.remove(Integer.valueOf(zone.id));
        data.zones.add(zone);
        save(world.method_8503(), data);
        return zone;
    }

    /**
     * Returns false and saves nothing when no zone has the id.
     */
    public static boolean remove(MinecraftServer server, int id) {
        ZoneData data = load(server);
        boolean removed = data.zones.removeIf(zone -> zone.id == id);
        if (removed) {
            // Les identifiants peuvent exister comme tags sur des entités jamais rechargées
            // après un redémarrage. La tombstone rend leur premier chargement une purge cohérente.
            if (!data.deletedZoneIds.contains(id)) {
                data.deletedZoneIds.add(id);
            }
            // The zone is removed and saved before any loaded mob is touched. Any unload handling
            // triggered for these mobs then finds no zone and returns early instead of editing
            // slots of a deleted zone.
            save(server, data);
            discardLoadedZoneEntities(server, id);
        }
        return removed;
    }

    /**
     * Collects matching mobs first and calls method_31472 only after iteration over every
     * LoadedEntityIndex result has finished.
     */
    private static void discardLoadedZoneEntities(MinecraftServer server, int zoneId) {
        List<class_1308> stale = new java.util.ArrayList<>();
        for (class_3218 world : server.method_3738()) {
            for (class_1308 mob : LoadedEntityIndex.loadedMobs(world)) {
                if (sourceZoneId(mob.method_5752()) == zoneId) {
                    stale.add(mob);
                }
            }
        }
        stale.forEach(class_1297::method_31472);
    }

    /**
     * Stores the box with inclusive corners in any order and no minimum height. Unlike mob zones,
     * it has no quota, slots or tombstone.
     */
    public static AllowedSpawnZone addAllowedSpawn(class_3218 world, String mob, class_2338 start, class_2338 end) {
        ZoneData data = load(world.method_8503());
        AllowedSpawnZone zone = new AllowedSpawnZone();
        // Ids are one above the current maximum, so removing the highest allowed box lets its id
        // be given out again.
        zone.id = data.nextAllowedId();
        zone.mob = normalizeMob(mob);
        zone.world = world.method_27983().method_29177().toString();
        zone.minX = Math.min(start.method_10263(), end.method_10263());
        zone.minY = Math.min(start.method_10264(), end.method_10264());
        zone.minZ = Math.min(start.method_10260(), end.method_10260());
        zone.maxX = Math.max(start.method_10263(), end.method_10263());
        zone.maxY = Math.max(start.method_10264(), end.method_10264());
        zone.maxZ = Math.max(start.method_10260(), end.method_10260());
        data.allowedSpawnZones.add(zone);
        save(world.method_8503(), data);
        return zone;
    }

    /**
     * Mobs already tagged with a removed id stop passing hasActiveAllowedSpawnTag, because that
     * check looks the id up among the remaining boxes.
     */
    public static boolean removeAllowedSpawn(MinecraftServer server, int id) {
        ZoneData data = load(server);
        boolean removed = data.allowedSpawnZones.removeIf(zone -> zone.id == id);
        if (removed) {
            save(server, data);
        }
        return removed;
    }

    /**
     * Sorts the cached list in place by id, then returns an immutable snapshot of it.
     */
    public static List<AllowedSpawnZone> listAllowedSpawns(MinecraftServer server) {
        ZoneData data = load(server);
        data.allowedSpawnZones.sort(Comparator.comparingInt(zone -> zone.id));
        return List.copyOf(data.allowedSpawnZones);
    }

    /**
     * Succeeds only for the zone with this id, in the same world, when pos lies inside its box;
     * otherwise returns null without saving. Resetting the count and the timer makes the next
     * tickSpawns visit take a new baseline and allows an immediate spawn.
     */
    public static Zone setSpawn(class_3218 world, int id, class_2338 pos) {
        ZoneData data = load(world.method_8503());
        String worldId = world.method_27983().method_29177().toString();
        for (Zone zone : data.zones) {
            if (zone.id != id || !zone.world.equals(worldId) || !zone.contains(pos)) {
                continue;
            }
            zone.spawnDefined = true;
            zone.spawnX = pos.method_10263();
            zone.spawnY = pos.method_10264();
            zone.spawnZ = pos.method_10260();
            zone.lastKnownCount = -1;
            zone.nextRespawnTick = 0L;
            save(world.method_8503(), data);
            return zone;
        }
        return null;
    }

    /**
     * Sorts the cached list in place. The returned copy holds the same Zone instances that load()
     * keeps, not clones.
     */
    public static List<Zone> list(MinecraftServer server) {
        ZoneData data = load(server);
        data.zones.sort(Comparator.comparingInt(zone -> zone.id));
        return List.copyOf(data.zones);
    }

    /**
     * Returns the cached Zone instance, so changes made to it are seen by later calls until the
     * cache is reloaded from disk.
     */
    public static Optional<Zone> find(MinecraftServer server, int id) {
        return load(server).zones.stream().filter(zone -> zone.id == id).findFirst();
    }

    /**
     * Vérifie que le type est enregistré et qu'il crée bien un mob ; un identifiant
     * inconnu ou un mod qui échoue à la création est rejeté.
     */
    public static boolean isValidMob(class_3218 world, String mob) {
        // A registered type still fails when creating the probe entity throws a RuntimeException
        // or yields something that is not a class_1308. The probe is only inspected and never
        // added to the world here.
        if (world == null) {
            return false;
        }
        Optional<class_1299<?>> type = class_1299.method_5898(normalizeMob(mob));
        if (type.isEmpty()) {
            return false;
        }
        try {
            class_1297 probe = type.get().method_5883(world);
            return probe instanceof class_1308;
        } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.warn("Validation impossible pour le mob modde {}: {}", normalizeMob(mob), exception.getMessage());
            return false;
        }
    }

    /**
     * Trims, lowercases and adds the minecraft namespace when there is no colon. For example, "
     * Zombie " gives "minecraft:zombie", "mymod:Beast" gives "mymod:beast", and null gives
     * "minecraft:".
     */
    public static String normalizeMob(String mob) {
        String clean = mob == null ? "" : mob.trim().toLowerCase();
        return clean.contains(":") ? clean : "minecraft:" + clean;
    }

    /**
     * Entities that are not class_1308 are never blocked. Mobs are checked against the cached zone
     * and allowed-spawn lists.
     */
    public static boolean shouldBlock(class_1297 entity, class_3218 world) {
        if (entity instanceof class_1308 mob) {
            ZoneData data = load(world.method_8503());
            return shouldBlock(mob, world, data.zones, data.allowedSpawnZones);
        }
        return false;
    }

    public static void tickSpawns(MinecraftServer server, RenrenixConfig config) {
        ZoneData data = load(server);
        // Returns without work when there are no zones or the online player list is empty. The
        // cursor then does not move.
        if (data.zones.isEmpty() || server.method_3760().method_14571().isEmpty()) {
            return;
        }
        boolean dirty = false;
        // The loaded mobs of all zones are grouped once per call, before the loop, rather than
        // once per zone.
        Map<Integer, List<class_1308>> livingBySource = livingMobsBySource(server, data.zones);
        int total = data.zones.size();
        // For example, with 10 zones and cursor 8, this pass visits zones 8, 9, 0 and 1, and the
        // cursor becomes 2.
        int startIndex = Math.floorMod(spawnCursor, total);
        int processed = 0;
        for (int offset = 0; offset < total && processed < MAX_ZONES_PER_SPAWN_TICK; offset++) {
            Zone zone = data.zones.get((startIndex + offset) % total);
            // Skipped zones count toward the limit too, so at most MAX_ZONES_PER_SPAWN_TICK zones
            // are visited per call, including those in worlds at the difficulty runtimeState
            // reports as peaceful or with no player in range.
            processed++;
            class_3218 world = getWorld(server, zone.world);
            if (world == null || world.method_8407() == class_1267.field_5801) {
                continue;
            }
            if (!hasNearbyPlayer(server, world, zone, config.mobZonePlayerRange)) {
                continue;
            }
            List<class_1308> mobs = livingBySource.getOrDefault(zone.id, List.of());
            int maxMobs = Math.max(1, zone.maxMobs > 0 ? zone.maxMobs : config.mobZoneMaxPerZone);
            // This reconciliation may free slots whose owners are proven missing. The occupancy
            // array it returns is the one spawnMany fills.
            SlotOccupancy slots = reconcileSlots(server, zone, mobs, maxMobs, true);
            dirty |= slots.changed();
            int current = slots.totalActive();
            long now = world.method_8510();

            // Zones with a fixed quota whose stored delay is 0 are given the 60-second default and
            // marked for saving.
            if (zone.maxMobs > 0 && zone.respawnDelaySeconds <= 0) {
                zone.respawnDelaySeconds = defaultRespawnDelay(zone.maxMobs);
                dirty = true;
            }

            if (zone.lastKnownCount < 0) {
                zone.lastKnownCount = current;
                dirty = true;
            }

            // A drop in count for a fixed-quota zone only arms the timer and spawns nothing this
            // pass. For example, last 5, current 3 and delay 60 give nextRespawnTick = now + 1200.
            if (zone.maxMobs > 0 && current < zone.lastKnownCount) {
                zone.lastKnownCount = current;
                zone.nextRespawnTick = now + secondsToTicks(zone.respawnDelaySeconds);
                dirty = true;
            } else if (current >= maxMobs) {
                if (zone.lastKnownCount != current || zone.nextRespawnTick != 0L) {
                    zone.lastKnownCount = current;
                    zone.nextRespawnTick = 0L;
                    dirty = true;
                }
            } else if (zone.maxMobs <= 0 || zone.nextRespawnTick <= 0L || now >= zone.nextRespawnTick) {
                int missing = maxMobs - current;
                // Fixed quotas refill in batches of up to 12; automatic zones add one mob per
                // visit. For example, maxMobs 20 with 3 alive asks for min(17, 12) = 12.
                int toSpawn = zone.maxMobs > 0 ? Math.min(missing, MAX_RESPAWN_BATCH) : 1;
                SpawnResult result = spawnMany(world, zone, toSpawn, maxMobs, slots.occupied(), config);
                int spawned = result.spawned();
                dirty |= result.profileChanged();
                if (spawned > 0) {
                    zone.lastSpawnFailure = null;
                    // The baseline and the timer change only when at least one mob appeared. A
                    // fully failed attempt leaves them as they were, so the next visit retries.
                    zone.lastKnownCount = current + spawned;
                    zone.nextRespawnTick = 0L;
                    dirty = true;
                }
            }
        }
        // The cursor moves past every zone visited, and always by at least one.
        spawnCursor = (startIndex + Math.max(1, processed)) % total;
        if (dirty) {
            save(server, data);
        }
    }

    /**
     * Retire de façon bornée les mobs sourcés trop éloignés de leur zone, puis les mobs
     * non autorisés autour de quelques joueurs. Le curseur rotatif évite de toujours
     * privilégier les premiers joueurs même si un passage n'inspecte que quelques joueurs à la fois.
     */
    public static int cleanupOutsideZones(MinecraftServer server) {
        // Wall-clock start time, used only for the slow-pass warning below.
        final long start = System.currentTimeMillis();
        RenrenixConfig config = RenrenixConfig.get(server);
        List<class_3222> players = server.method_3760().method_14571();
        ZoneData data = load(server);
        List<Zone> zones = data.zones;
        List<AllowedSpawnZone> allowedSpawnZones = data.allowedSpawnZones;
        // Clamps the per-player search radius to 48–192 blocks. For example, a range of 100 gives
        // 132, 10 gives 48, and 300 gives 192. The vertical half-extent is max(32, radius / 2).
        int cleanupRadius = Math.max(48, Math.min(192, config.mobZonePlayerRange + 32));
        // Distant sourced mobs are handled first and capped at MAX_DISTANT_DESPAWNS_PER_CLEANUP.
        // The per-player sweep has no cap of its own.
        int removed = despawnDistantSourcedMobs(server, zones, config);
        // Identity set shared across players, so a mob inside two overlapping player boxes is
        // evaluated only once per pass.
        Set<class_1308> checked = Collections.newSetFromMap(new IdentityHashMap<>());

        int startPlayer = players.isEmpty() ? 0 : Math.floorMod(cleanupPlayerCursor, players.size());
        int playersProcessed = 0;
        for (int offset = 0; offset < players.size()
            && playersProcessed < MAX_PLAYERS_PER_CLEANUP; offset++) {
            class_3222 player = players.get((startPlayer + offset) % players.size());
            playersProcessed++;
            class_3218 world = (class_3218) player.method_37908();
            class_238 cleanupBox = player.method_5829().method_1009(
                cleanupRadius,
                Math.max(32.0D, cleanupRadius / 2.0D),
                cleanupRadius
            );
            List<class_1308> mobs = world.method_8390(
                class_1308.class,
                cleanupBox,
                nearby -> checked.add(nearby) && shouldBlock(nearby, world, zones, allowedSpawnZones)
            );
            for (class_1308 mob : mobs) {
                mob.method_31472();
                removed++;
            }
        }
        // Advances past the players examined. It is left unchanged when nobody is online.
        if (!players.isEmpty()) {
            cleanupPlayerCursor = (startPlayer + Math.max(1, playersProcessed)) % players.size();
        }
        long duration = System.currentTimeMillis() - start;
        // Logs only passes slower than 50 ms. removed counts both distant and per-player removals.
        if (duration > 50L) {
            RenrenixRpMod.LOGGER.warn(
                "cleanupOutsideZones took {} ms; removed {} mob(s), checked {} player area(s), {} configured zone(s).",
                duration,
                removed,
                playersProcessed,
                zones.size()
            );
        }
        return removed;
    }

    /**
     * Walks all loaded mobs of all worlds and returns early once MAX_DISTANT_DESPAWNS_PER_CLEANUP
     * mobs have been removed in this call.
     */
    private static int despawnDistantSourcedMobs(
        MinecraftServer server,
        List<Zone> zones,
        RenrenixConfig config
    ) {
        if (zones.isEmpty()) {
            return 0;
        }

        Map<Integer, Zone> zonesById = zonesById(zones);
        int removed = 0;
        for (class_3218 world : server.method_3738()) {
            String worldId = world.method_27983().method_29177().toString();
            for (class_1308 mob : LoadedEntityIndex.loadedMobs(world)) {
                if (removed >= MAX_DISTANT_DESPAWNS_PER_CLEANUP) {
                    return removed;
                }

                // Ignore entities that are already dead or removed.
                if (!mob.method_5805() || mob.method_31481()) {
                    continue;
                }
                // Mobs with no zone tag, or tagged with an id that has no current zone, map to
                // null and are skipped.
                Zone zone = zonesById.get(sourceZoneId(mob.method_5752()));
                if (zone == null) {
                    continue;
                }
                // method_5971 is called before the world check, so it also reaches sourced mobs
                // standing in a different world from their zone.
                mob.method_5971();
                // A mob in another world than its zone is never removed by this step, because
                // distances across worlds are not compared.
                if (!worldId.equals(zone.world)) {
                    continue;
                }

                double distanceFromSourceSquared = squaredDistanceFromZone(
                    zone,
                    mob.method_23317(),
                    mob.method_23318(),
                    mob.method_23321()
                );
                double nearestPlayerSquared = nearestPlayerDistanceSquared(
                    world,
                    mob.method_23317(),
                    mob.method_23318(),
                    mob.method_23321()
                );
                // The config minimum age is in seconds and is converted at 20 ticks per second.
                if (meetsDistantDespawnConditions(
                    distanceFromSourceSquared,
                    nearestPlayerSquared,
                    mob.method_5968() != null,
                    mob.method_6065() != null,
                    mob.field_6012,
                    config.mobZoneDistantDespawnDistance,
                    config.mobZoneDistantDespawnPlayerRange,
                    config.mobZoneDistantDespawnMinAgeSeconds * 20
                )
                    // Named, leashed, riding or ridden mobs are kept.
                    && !mob.method_16914()
                    && !mob.method_5934()
                    && !mob.method_5765()
                    && !mob.method_5782()) {
                    mob.method_31472();
                    removed++;
                }
            }
        }
        return removed;
    }

    /**
     * Every condition must hold, and both distance tests are strict. With despawnDistance 64, a
     * squared distance of 4097 passes while exactly 4096 does not. When no live player is in the
     * world, nearestPlayerSquared is infinite, so the player condition holds.
     */
    static boolean meetsDistantDespawnConditions(
        double distanceFromSourceSquared,
        double nearestPlayerSquared,
        boolean hasTarget,
        boolean hasAttacker,
        int ageTicks,
        int despawnDistance,
        int protectedPlayerRange,
        int minimumAgeTicks
    ) {
        // Squares are taken in double, so large config values cannot overflow int.
        double despawnDistanceSquared = (double) despawnDistance * despawnDistance;
        double protectedPlayerRangeSquared =
            (double) protectedPlayerRange * protectedPlayerRange;
        return distanceFromSourceSquared > despawnDistanceSquared
            && nearestPlayerSquared > protectedPlayerRangeSquared
            && !hasTarget
            && !hasAttacker
            && ageTicks >= minimumAgeTicks;
    }

    /**
     * Distance au carré jusqu'au bord le plus proche de la zone (chaque borne maximale
     * inclut son bloc) ; nulle à l'intérieur.
     */
    static double squaredDistanceFromZone(Zone zone, double x, double y, double z) {
        // The box's far faces are at max + 1. For example, with minX 0 and maxX 9, x = 10.0 gives
        // dx 0, x = 12 gives 2, and x = -3 gives 3.
        double dx = x < zone.minX
            ? zone.minX - x : x > zone.maxX + 1.0D ? x - (zone.maxX + 1.0D) : 0.0D;
        double dy = y < zone.minY
            ? zone.minY - y : y > zone.maxY + 1.0D ? y - (zone.maxY + 1.0D) : 0.0D;
        double dz = z < zone.minZ
            ? zone.minZ - z : z > zone.maxZ + 1.0D ? z - (zone.maxZ + 1.0D) : 0.0D;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Checks run in a fixed order, and the first match decides. The order is natural-spawn
     * rejection, then the dungeon tag, then a still-valid allowed tag, then an allowed box (which
     * tags the mob), then a zone tag, and finally zone membership.
     */
    private static boolean shouldBlock(
            class_1308 mob,
            class_3218 world,
            List<Zone> zones,
            List<AllowedSpawnZone> allowedSpawnZones
    ) {
        if (MobSpawnProvenance.shouldRejectNatural(mob)) {
            return true;
        }
        // contains is tested on the tag set, so only an exact tag "renrenix_dungeon" exempts the
        // mob.
        if (mob.method_5752().contains("renrenix_dungeon")) {
            return false;
        }

        String mobId = class_1299.method_5890(mob.method_5864()).toString();
        String worldId = world.method_27983().method_29177().toString();
        if (hasActiveAllowedSpawnTag(mob, mobId, worldId, allowedSpawnZones)) {
            return false;
        }
        AllowedSpawnZone allowedSpawn = allowedSpawnAt(mob.method_24515(), mobId, worldId, allowedSpawnZones);
        if (allowedSpawn != null) {
            // Tags the mob with the box id, so later passes accept it through
            // hasActiveAllowedSpawnTag without rechecking its position.
            mob.method_5780(allowedSpawnTag(allowedSpawn.id));
            return false;
        }

        Zone tagged = taggedZone(mob, zones);
        // Any mob tagged with an existing zone's id is kept wherever it stands. Only the
        // distant-despawn step removes such mobs.
        if (tagged != null) {
            mob.method_5971();
            return false;
        }

        class_2338 position = mob.method_24515();
        int membership = zoneMembershipFlags(zones, worldId, mobId, position);

        if ((membership & MEMBERSHIP_WORLD) == 0) {
            // Sans zone pour ce monde ou ce mob, seuls les monstres sont bloqués.
            return mob.method_5864().method_5891() == class_1311.field_6302;
        }
        // Zones exist in this world, but none for this type. The same rule applies as with no
        // zones at all, so the type is blocked only when its group is field_6302.
        if ((membership & MEMBERSHIP_MOB) == 0) {
            return mob.method_5864().method_5891() == class_1311.field_6302;
        }

        // When the type has a zone in this world, the mob is blocked unless at least one of those
        // zones contains it, whatever its group. For example, a zombie outside every zombie zone
        // is blocked.
        return (membership & MEMBERSHIP_INSIDE) == 0;
    }

    /**
     * Ors together the flags over every zone. Flags only accumulate, so a later zone in the list
     * can add INSIDE after earlier zones did not.
     */
    static int zoneMembershipFlags(List<Zone> zones, String worldId, String mobId, class_2338 position) {
        int flags = 0;
        for (Zone zone : zones) {
            if (!worldId.equals(zone.world)) {
                continue;
            }
            flags |= MEMBERSHIP_WORLD;
            if (!mobId.equals(zone.mob)) {
                continue;
            }
            flags |= MEMBERSHIP_MOB;
            if (zone.contains(position)) {
                flags |= MEMBERSHIP_INSIDE;
            }
        }
        return flags;
    }

    /**
     * Returns the first matching box in list order, or null.
     */
    private static AllowedSpawnZone allowedSpawnAt(
        class_2338 pos,
        String mobId,
        String worldId,
        List<AllowedSpawnZone> allowedSpawnZones
    ) {
        for (AllowedSpawnZone zone : allowedSpawnZones) {
            if (zone.matches(mobId, worldId, pos)) {
                return zone;
            }
        }
        return null;
    }

    private static boolean hasActiveAllowedSpawnTag(
        class_1308 mob,
        String mobId,
        String worldId,
        List<AllowedSpawnZone> allowedSpawnZones
    ) {
        // Tags with this prefix but a non-numeric suffix are ignored. The mob's position is not
        // rechecked, only that a box with that id still matches its mob and world.
        for (String tag : mob.method_5752()) {
            if (!tag.startsWith(ALLOWED_SPAWN_TAG_PREFIX)) {
                continue;
            }
            try {
                int id = Integer.parseInt(tag.substring(ALLOWED_SPAWN_TAG_PREFIX.length()));
                for (AllowedSpawnZone zone : allowedSpawnZones) {
                    if (zone.id == id && mobId.equals(zone.mob) && worldId.equals(zone.world)) {
                        return true;
                    }
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }

    private static String allowedSpawnTag(int id) {
        return ALLOWED_SPAWN_TAG_PREFIX + id;
    }

    /**
     * Skips mobs for which method_5805 is false or method_31481 is true, as well as mobs whose tag
     * names no zone in the given list. Each list keeps the order in which LoadedEntityIndex
     * returned the mobs.
     */
    private static Map<Integer, List<class_1308>> livingMobsBySource(MinecraftServer server, List<Zone> zones) {
        Map<Integer, Zone> zonesById = zonesById(zones);
        Map<Integer, List<class_1308>> result = new HashMap<>();
        for (class_3218 world : server.method_3738()) {
            for (class_1308 mob : LoadedEntityIndex.loadedMobs(world)) {
                if (!mob.method_5805() || mob.method_31481()) {
                    continue;
                }
                int sourceId = sourceZoneId(mob.method_5752());
                Zone source = zonesById.get(sourceId);
                if (source == null) {
                    continue;
                }
                mob.method_5971();
                result.computeIfAbsent(sourceId, ignored -> new java.util.ArrayList<>()).add(mob);
            }
        }
        return result;
    }

    /** Réconcilie les slots de la zone et retourne le nombre de propriétaires actifs. */
    public static int countLiving(MinecraftServer server, Zone zone) {
        if (zone == null) {
            return 0;
        }
        // Passing only this zone limits the walk to its own mobs, but every loaded mob in every
        // world is still visited.
        List<class_1308> loaded = livingMobsBySource(server, List.of(zone)).getOrDefault(zone.id, List.of());
        RenrenixConfig config = RenrenixConfig.get(server);
        int maximum = Math.max(1, zone.maxMobs > 0 ? zone.maxMobs : config.mobZoneMaxPerZone);
        SlotOccupancy occupancy = reconcileSlots(server, zone, loaded, maximum, true);
        if (occupancy.changed()) {
            // Saves whatever load returns. The reconciled slots are written only when zone is the
            // instance held in that cached data, as with zones obtained from list or find before
            // any reload.
            save(server, load(server));
        }
        return occupancy.totalActive();
    }

    /** Libère des slots uniquement après preuve ; les mobs dans un chunk déchargé restent attendus. */
    public static RepairResult repair(MinecraftServer server, int zoneId) {
        ZoneData data = load(server);
        Zone zone = data.zones.stream().filter(candidate -> candidate.id == zoneId).findFirst().orElse(null);
        if (zone == null) {
            return RepairResult.NOT_FOUND;
        }

        // Counted before reconciliation. released is before minus after, clamped at 0, because
        // reconciliation can also add owners for loaded mobs that had no slot.
        int before = activeSlotCount(zone);
        List<class_1308> loaded = livingMobsBySource(server, List.of(zone)).getOrDefault(zone.id, List.of());
        RenrenixConfig config = RenrenixConfig.get(server);
        int maximum = Math.max(1, zone.maxMobs > 0 ? zone.maxMobs : config.mobZoneMaxPerZone);
        SlotOccupancy occupancy = reconcileSlots(server, zone, loaded, maximum, true);
        if (occupancy.changed()) {
            save(server, data);
        }

        Set<String> loadedOwners = new HashSet<>();
        loaded.forEach(mob -> loadedOwners.add(mob.method_5845()));
        int deferred = 0;
        for (int slot = 0; slot < zone.activeSlots.size(); slot++) {
            String owner = activeOwner(zone, slot);
            // Owners still recorded but not loaded after reconciliation were not proven missing.
            // They count as deferred when their location is unknown, their world id no longer
            // resolves, or their chunk fails the method_12123 check.
            if (owner.isEmpty() || loadedOwners.contains(owner)) {
                continue;
            }
            SlotOwnerLocation location = ownerLocation(zone, slot);
            class_3218 world = location == null ? null : getWorld(server, location.world);
            if (location == null
                || world == null
                || !world.method_14178().method_12123(location.chunkX, location.chunkZ)) {
                deferred++;
            }
        }

        int after = activeSlotCount(zone);
        return new RepairResult(true, Math.max(0, before - after), deferred, after);
    }

    /**
     * With duplicate ids, the later zone in the list wins.
     */
    private static Map<Integer, Zone> zonesById(List<Zone> zones) {
        Map<Integer, Zone> result = new HashMap<>();
        for (Zone zone : zones) {
            result.put(zone.id, zone);
        }
        return result;
    }

    /**
     * Associe chaque mob à son emplacement, nettoie les doublons d'un UUID ainsi que
     * les anciennes étiquettes source incompatibles, puis reconstruit l'index des slots.
     * Les entités sourcées mais non possédées sont attribuées au premier slot libre.
     */
    private static SlotOccupancy reconcileSlots(
        MinecraftServer server,
        Zone zone,
        List<class_1308> mobs,
        int maxMobs,
        boolean releaseProvenMissing
    ) {
        // normalizeZone copies the lists and blanks every repeat of an owner UUID after its first
        // slot, so each UUID owns at most one slot before matching begins.
        normalizeZone(zone);
        // Sized to the quota, with a minimum of 1. Slots at or above the quota can still hold
        // owners in activeSlots but are never marked here, so they never count as free.
        boolean[] occupied = new boolean[Math.max(1, maxMobs)];
        boolean changed = false;
        List<class_1308> unassigned = new java.util.ArrayList<>();
        Set<String> activeOwners = new HashSet<>();
        Set<String> loadedOwners = new HashSet<>();

        // First phase: every recorded owner counts as active, whether or not its mob is loaded.
        for (int slot = 0; slot < zone.activeSlots.size(); slot++) {
            String owner = cleanOwner(zone.activeSlots.get(slot));
            if (!owner.isEmpty()) {
                activeOwners.add(owner);
                if (slot < occupied.length) {
                    occupied[slot] = true;
                }
            }
        }

        // Second phase: each loaded mob is matched to a slot, first by the UUID already recorded,
        // then by its slot tag.
        for (class_1308 mob : mobs) {
            int slot = sourceSlot(mob.method_5752(), zone.id);
            String owner = mob.method_5845();
            // Every loaded mob is recorded here, even a duplicate later moved to another slot.
            // This keeps the release phase from freeing a slot whose owner is present.
            loadedOwners.add(owner);
            int ownedSlot = findOwnerSlot(zone, owner);
            if (ownedSlot >= 0 && ownedSlot != slot) {
                // Le slot enregistré pour cet UUID prime sur l'étiquette portée par le mob.
                removeSlotTags(mob, zone.id);
                mob.method_5780(slotTag(zone.id, ownedSlot));
                slot = ownedSlot;
                changed = true;
            }
            if (slot < 0) {
                unassigned.add(mob);
                continue;
            }
            String recordedOwner = activeOwner(zone, slot);
            if (!recordedOwner.isEmpty() && !recordedOwner.equals(owner)) {
                // Deux entités ne peuvent posséder le même slot : le doublon est réaffecté
                // à un autre slot sans toucher au propriétaire enregistré.
                unassigned.add(mob);
                continue;
            }
            changed |= setActiveOwner(zone, slot, owner);
            changed |= setOwnerLocation(zone, slot, mob);
            activeOwners.add(owner);
            if (slot < occupied.length) {
                occupied[slot] = true;
            }
            // A slot keeps the first profile captured for it. Later owners of the same slot do not
            // overwrite it here.
            if (!hasProfile(zone, slot)) {
                changed |= setProfile(zone, slot, captureProfile(mob));
            }
        }

        // Third phase: a slot is freed only when its owner is not among the loaded mobs and
        // canProveOwnerMissing confirms the absence. Owners in unloaded chunks stay reserved.
        if (releaseProvenMissing) {
            for (int slot = 0; slot < zone.activeSlots.size(); slot++) {
                String owner = activeOwner(zone, slot);
                if (owner.isEmpty() || loadedOwners.contains(owner)
                    || !canProveOwnerMissing(server, zone, slot, owner)) {
                    continue;
                }
                changed |= clearActiveSlot(zone, slot);
                activeOwners.remove(owner);
                if (slot < occupied.length) {
                    occupied[slot] = false;
                }
            }
        }

        // Last phase: mobs without a usable slot take the lowest free index below the quota, or,
        // when all of those are taken, the first index at or above the quota with no owner. For
        // example, quota 3 with slots 0–3 owned gives slot 4.
        for (class_1308 mob : unassigned) {
            int slot = firstFreeSlot(occupied);
            if (slot < 0) {
                // S'il y a plus d'entités sourcées que de slots, la zone est déjà au-dessus
                // de sa capacité. Un numéro logique supplémentaire suffit à suivre l'entité.
                slot = firstUnownedSlot(zone, occupied.length);
            }
            removeSlotTags(mob, zone.id);
            mob.method_5780(slotTag(zone.id, slot));
            if (slot < occupied.length) {
                occupied[slot] = true;
            }
            String owner = mob.method_5845();
            changed |= setActiveOwner(zone, slot, owner);
            changed |= setOwnerLocation(zone, slot, mob);
            activeOwners.add(owner);
            // Forced to true because this mob's slot tags were rewritten even when the owner
            // record itself did not change.
            changed = true;
            if (!hasProfile(zone, slot)) {
                changed |= setProfile(zone, slot, captureProfile(mob));
            }
        }

        // totalActive counts distinct owners, including those beyond the quota and those whose
        // mobs are not loaded.
        return new SlotOccupancy(occupied, activeOwners.size(), changed);
    }

    /**
     * When spawnOne fails, occupied stays unchanged, so the next iteration retries the same lowest
     * free slot. A batch of 12 can therefore retry one slot up to 12 times.
     */
    private static SpawnResult spawnMany(
        class_3218 world,
        Zone zone,
        int amount,
        int maxMobs,
        boolean[] occupied,
        RenrenixConfig config
    ) {
        int spawned = 0;
        boolean profileChanged = false;
        for (int i = 0; i < amount; i++) {
            int slot = firstFreeSlot(occupied);
            if (slot < 0 || slot >= maxMobs) {
                break;
            }
            SpawnResult result = spawnOne(world, zone, slot, config);
            profileChanged |= result.profileChanged();
            if (result.spawned() > 0) {
                occupied[slot] = true;
                spawned++;
            }
        }
        return new SpawnResult(spawned, profileChanged);
    }

    /**
     * The steps run in order: probe the type, find a position, build the mob from the slot profile
     * or fresh, check the real mob at that position, capture a profile, tag it, add it to the
     * world, and record the owner. Every failure after the mob exists calls method_31472 on it.
     */
    private static SpawnResult spawnOne(class_3218 world, Zone zone, int slot, RenrenixConfig config) {
        SpawnProbe probe = createSpawnProbe(world, zone.mob);
        if (probe == null) {
            zone.lastSpawnFailure = "créature indisponible ou incompatible";
            return SpawnResult.NONE;
        }
        // findSpawnPos writes its own lastSpawnFailure message, so none is set here.
        class_2338 pos = findSpawnPos(world, zone, config, probe);
        if (pos == null) {
            return SpawnResult.NONE;
        }

        ProfiledMob profiledMob = createProfiledMob(world, zone, slot, pos);
        if (profiledMob == null) {
            zone.lastSpawnFailure = "profil de créature incompatible";
            return SpawnResult.NONE;
        }
        class_1308 mob = profiledMob.mob();
        // The actual entity is checked again at the chosen position, because it can differ from
        // the probe once a stored profile has been loaded into it.
        if (!isEntitySpawnAllowed(world, probe.type(), mob, pos, probe.habitat())) {
            zone.lastSpawnFailure = "conditions de l’espèce, volume ou emplacement refusés";
            mob.method_31472();
            return SpawnResult.NONE;
        }

        // Les mods peuvent modifier/compléter un profil pendant son initialisation.
        String capturedProfile = profiledMob.replaceProfile() ? captureProfile(mob) : null;
        // A freshly created mob whose profile cannot be captured is dropped, so a slot never
        // starts without a profile.
        if (profiledMob.replaceProfile() && capturedProfile == null) {
            mob.method_31472();
            return SpawnResult.NONE;
        }

        // Un mob modé peut refuser le marquage ; il est alors retiré et le spawn abandonné.
        try {
            mob.method_5780(zoneTag(zone.id));
            mob.method_5780(slotTag(zone.id, slot));
            mob.method_5971();
        } catch (RuntimeException exception) {
            warnModCompatibilityOnce(zone.mob, "marquage de la source", exception);
            mob.method_31472();
            return SpawnResult.NONE;
        }

        // Une exception levée par un mod pendant l'ajout au monde annule ce spawn.
        boolean spawned;
        try {
            spawned = world.method_8649(mob);
        } catch (RuntimeException exception) {
            warnModCompatibilityOnce(zone.mob, "spawn", exception);
            mob.method_31472();
            return SpawnResult.NONE;
        }
        if (!spawned) {
            zone.lastSpawnFailure = "apparition refusée lors de l’admission";
            mob.method_31472();
            return SpawnResult.NONE;
        }
        // Owner and location are recorded only after method_8649 returned true, so a rejected mob
        // never holds a slot.
        boolean stateChanged = setActiveOwner(zone, slot, mob.method_5845());
        stateChanged |= setOwnerLocation(zone, slot, mob);
        // Only freshly created mobs carry a captured profile. A mob rebuilt from a stored profile
        // leaves that profile unchanged.
        stateChanged |= capturedProfile != null && setProfile(zone, slot, capturedProfile);
        return new SpawnResult(1, stateChanged);
    }

    /**
     * Crée une entité sonde pour le type demandé et classe son habitat
     * (lave, eau, vol ou sol).
     */
    private static SpawnProbe createSpawnProbe(class_3218 world, String mobId) {
        // Returns null for unregistered types, for types whose creation throws, and for entities
        // that are not class_1308. The probe is reused by isSpawnable and is never added to the
        // world.
        Optional<class_1299<?>> optional = class_1299.method_5898(mobId);
        if (optional.isEmpty()) {
            return null;
        }

        class_1297 entity;
        try {
            entity = optional.get().method_5883(world);
        } catch (RuntimeException exception) {
            warnModCompatibilityOnce(mobId, "sonde", exception);
            return null;
        }
        if (entity instanceof class_1308 mob) {
            try {
                class_1317.class_1319 restriction

                    = class_1317.method_6159 (optional.get());
                // L'eau et la lave priment sur la classification volante.
                SpawnHabitat habitat;
                if (restriction == class_1317.class_1319.field_23221) {
                    habitat = SpawnHabitat.LAVA;
                } else if (restriction == class_1317.class_1319.field_6318 || mob instanceof class_1480) {
                    habitat = SpawnHabitat.AQUATIC;
                } else if (mob instanceof class_1307 || mob.method_5942() instanceof class_1407) {
                    // Les mobs volants ou à navigation aérienne ne demandent pas de sol.
                    habitat = SpawnHabitat.FLYING;
                } else {
                    habitat = SpawnHabitat.LAND;
                }
                // The probe is repositioned for every candidate test in isSpawnable, so its
                // earlier position does not matter.
                return new SpawnProbe(optional.get(), mob, habitat);
            } catch (RuntimeException exception) {
                warnModCompatibilityOnce(mobId, "classification", exception);
                mob.method_31472();
                return null;
            }
        }
        return null;
    }

    private static ProfiledMob createProfiledMob(
        class_3218 world,
        Zone zone,
        int slot,
        class_2338 pos
    ) {
        // A stored profile is tried first. Any exception during parsing or loading is logged once
        // and falls through to creating a fresh mob.
        if (hasProfile(zone, slot)) {
            try {
                // Recrée le mob à partir du profil mémorisé pour ce slot.
                class_2487 profile = class_2522.method_10718(zone.profiles.get(slot));
                // The id entry is overwritten with the zone's mob type before loading, so the type
                // is decided by the zone rather than by the stored text.
                profile.method_10582("id", zone.mob);
                class_1297 loaded = class_1299.method_17842(
                    profile,
                    world,
                    loadedEntity -> {
                        loadedEntity.method_5808(
                            pos.method_10263() + 0.5D,
                            pos.method_10264(),
                            pos.method_10260() + 0.5D,
                            world.field_9229.method_43057() * 360.0F,
                            0.0F
                        );
                        return loadedEntity;
                    }
                );
                // The loaded entity is used only if it is a class_1308 of the zone's exact type.
                // replaceProfile is false, so the stored profile is kept as it is.
                if (loaded instanceof class_1308 mob && zone.mob.equals(class_1299.method_5890(mob.method_5864()).toString())) {
                    return new ProfiledMob(mob, false);
                }
                if (loaded != null) {
                    loaded.method_31472();
                }
            } catch (Exception exception) {
                warnModCompatibilityOnce(zone.mob, "lecture du profil", exception);
            }
        }

        Optional<class_1299<?>> optional = class_1299.method_5898(zone.mob);
        if (optional.isEmpty()) {
            return null;
        }
        class_1297 entity;
        try {
            entity = optional.get().method_5883(world);
        } catch (RuntimeException exception) {
            warnModCompatibilityOnce(zone.mob, "création", exception);
            return null;
        }
        if (entity instanceof class_1308 mob) {
            try {
                mob.method_5808(
                    pos.method_10263() + 0.5D,
                    pos.method_10264(),
                    pos.method_10260() + 0.5D,
                    world.field_9229.method_43057() * 360.0F,
                    0.0F
                );
                // A fresh mob is positioned at the block centre with a random yaw, then passed to
                // method_5943 with reason field_16462. replaceProfile true tells spawnOne to
                // capture its profile.
                mob.method_5943(world, world.method_8404(pos), class_3730.field_16462, null, null);
            } catch (RuntimeException exception) {
                warnModCompatibilityOnce(zone.mob, "initialisation", exception);
                mob.method_31472();
                return null;
            }
            return new ProfiledMob(mob, true);
        }
        return null;
    }

    /**
     * Writes the mob into a new class_2487, strips the transient keys and returns the text form.
     * Returns null when a RuntimeException occurs.
     */
    private static String captureProfile(class_1308 mob) {
        String mobId = class_1299.method_5890(mob.method_5864()).toString();
        try {
            class_2487 profile = mob.method_5647(new class_2487());
            sanitizeProfile(profile);
            return profile.method_10714();
        } catch (RuntimeException exception) {
            warnModCompatibilityOnce(mobId, "sauvegarde du profil", exception);
            return null;
        }
    }

    private static void warnModCompatibilityOnce(String mobId, String operation, Exception exception) {
        String safeMobId = mobId == null || mobId.isBlank() ? "inconnu" : mobId;
        // For example, "minecraft:zombie|spawn|java.lang.IllegalStateException". The same mob and
        // operation with another exception class still logs once more.
        String key = safeMobId + "|" + operation + "|" + exception.getClass().getName();
        // Only the set update is synchronized; the log call runs outside the lock.
        synchronized (MOD_COMPATIBILITY_WARNINGS) {
            if (!MOD_COMPATIBILITY_WARNINGS.add(key)) {
                return;
            }
        }
        RenrenixRpMod.LOGGER.warn(
            "Compatibilité ChunkMob : {} impossible pour {} ({}). Le spawn est ignoré proprement et sera retenté plus tard.",
            operation,
            safeMobId,
            exception.toString()
        );
    }

    /**
     * Conserve l'apparence et les réglages du mob tout en retirant l'état physique
     * et les liens propres à une entité précise.
     */
    static void sanitizeProfile(class_2487 profile) {
        // Removing a key that is absent is part of the loop, so profiles without some of these
        // keys need no special case.
        for (String key : TRANSIENT_PROFILE_KEYS) {
            profile.method_10551(key);
        }
    }

    /**
     * A blank or missing entry means no profile. setProfile pads the list with blank strings.
     */
    private static boolean hasProfile(Zone zone, int slot) {
        return zone.profiles != null
            && slot >= 0
            && slot < zone.profiles.size()
            && zone.profiles.get(slot) != null
            && !zone.profiles.get(slot).isBlank();
    }

    /**
     * Pads the list with blank strings up to slot and returns true only when the stored value
     * changed. Null or blank profiles and negative slots are ignored.
     */
    private static boolean setProfile(Zone zone, int slot, String profile) {
        if (profile == null || profile.isBlank() || slot < 0) {
            return false;
        }
        normalizeZone(zone);
        while (zone.profiles.size() <= slot) {
            zone.profiles.add("");
        }
        if (profile.equals(zone.profiles.get(slot))) {
            return false;
        }
        zone.profiles.set(slot, profile);
        return true;
    }

    /**
     * Returns "" for a null zone, an out-of-range slot or an entry that is not a valid UUID, so
     * callers test emptiness instead of null.
     */
    static String activeOwner(Zone zone, int slot) {
        if (zone == null || zone.activeSlots == null || slot < 0 || slot >= zone.activeSlots.size()) {
            return "";
        }
        return cleanOwner(zone.activeSlots.get(slot));
    }

    /**
     * The owner is stored in canonical UUID form. An invalid or blank owner is stored as "", which
     * clears the slot. Returns false when the cleaned value is unchanged.
     */
    static boolean setActiveOwner(Zone zone, int slot, String owner) {
        if (zone == null || slot < 0) {
            return false;
        }
        if (zone.activeSlots == null) {
            zone.activeSlots = new ArrayList<>();
        }
        while (zone.activeSlots.size() <= slot) {
            zone.activeSlots.add("");
        }
        String clean = cleanOwner(owner);
        if (clean.equals(cleanOwner(zone.activeSlots.get(slot)))) {
            return false;
        }
        zone.activeSlots.set(slot, clean);
        if (zone.activeSlotLocations != null && slot < zone.activeSlotLocations.size()) {
            // Un changement de propriétaire invalide le chunk mémorisé pour ce slot.
            zone.activeSlotLocations.set(slot, null);
        }
        return true;
    }

    /**
     * Chunk coordinates come from an arithmetic shift by 4, e.g. x = 17 gives 1 and x = -1 gives
     * -1. Mobs whose world is not a class_3218 are not recorded.
     */
    private static boolean setOwnerLocation(Zone zone, int slot, class_1308 mob) {
        if (mob.method_37908() instanceof class_3218 world) {
            class_2338 pos = mob.method_24515();
            return setOwnerLocation(
                zone,
                slot,
                world.method_27983().method_29177().toString(),
                pos.method_10263() >> 4,
                pos.method_10260() >> 4
            );
        }
        return false;
    }

    static boolean setOwnerLocation(Zone zone, int slot, String world, int chunkX, int chunkZ) {
        // Refuses null or unparsable world ids, so every stored location can later be resolved by
        // getWorld.
        if (zone == null || slot < 0 || world == null || class_2960.method_12829(world) == null) {
            return false;
        }
        // Normalizing first also nulls the locations of slots that have no owner, before the list
        // is padded.
        normalizeOwnerLocations(zone);
        while (zone.activeSlotLocations.size() <= slot) {
            zone.activeSlotLocations.add(null);
        }
        SlotOwnerLocation replacement = new SlotOwnerLocation(world, chunkX, chunkZ);
        if (replacement.equals(zone.activeSlotLocations.get(slot))) {
            return false;
        }
        zone.activeSlotLocations.set(slot, replacement);
        return true;
    }

    /**
     * Null for missing, out-of-range or invalid entries. Callers treat null as an unknown
     * location.
     */
    static SlotOwnerLocation ownerLocation(Zone zone, int slot) {
        if (zone == null
            || zone.activeSlotLocations == null
            || slot < 0
            || slot >= zone.activeSlotLocations.size()) {
            return null;
        }
        SlotOwnerLocation location = zone.activeSlotLocations.get(slot);
        return location != null && location.isValid() ? location : null;
    }

    /**
     * setActiveOwner already nulls the location when the owner changes. The second step also
     * clears a location left on a slot that was already empty.
     */
    private static boolean clearActiveSlot(Zone zone, int slot) {
        boolean changed = setActiveOwner(zone, slot, "");
        normalizeOwnerLocations(zone);
        if (slot < zone.activeSlotLocations.size()
            && zone.activeSlotLocations.get(slot) != null) {
            zone.activeSlotLocations.set(slot, null);
            changed = true;
        }
        return changed;
    }

    /**
     * Absence is proven only when the recorded chunk passes the method_12123 check and
     * method_14190 finds no entity with that UUID. An unknown location, an unknown world, a failed
     * chunk check or an invalid UUID all count as not proven, so the slot is kept.
     */
    private static boolean canProveOwnerMissing(MinecraftServer server, Zone zone, int slot, String owner) {
        SlotOwnerLocation location = ownerLocation(zone, slot);
        if (location == null) {
            return false;
        }
        class_3218 world = getWorld(server, location.world);
        if (world == null || !world.method_14178().method_12123(location.chunkX, location.chunkZ)) {
            return false;
        }
        try {
            return world.method_14190(UUID.fromString(owner)) == null;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Prefers the slot recorded for this UUID over the mob's slot tag. Saves only when the stored
     * chunk actually changed.
     */
    private static void rememberOwnerLocation(MinecraftServer server, class_1308 mob) {
        int zoneId = sourceZoneId(mob.method_5752());
        if (zoneId < 0) {
            return;
        }
        ZoneData data = load(server);
        Zone zone = data.zones.stream()
            .filter(candidate -> candidate.id == zoneId)
            .findFirst()
            .orElse(null);
        if (zone == null) {
            return;
        }
        int slot = findOwnerSlot(zone, mob.method_5845());
        if (slot < 0) {
            slot = sourceSlot(mob.method_5752(), zoneId);
        }
        if (slot >= 0 && setOwnerLocation(zone, slot, mob)) {
            save(server, data);
        }
    }

    /**
     * Scans upward from minimum and returns the first index with no owner. This can be past the
     * end of activeSlots, since activeOwner returns "" there.
     */
    private static int firstUnownedSlot(Zone zone, int minimum) {
        int slot = Math.max(0, minimum);
        while (!activeOwner(zone, slot).isEmpty()) {
            slot++;
        }
        return slot;
    }

    /** Retourne le slot réellement possédé par l'UUID, indépendamment d'une étiquette corrompue. */
    static int findOwnerSlot(Zone zone, String owner) {
        String clean = cleanOwner(owner);
        if (clean.isEmpty() || zone == null || zone.activeSlots == null) {
            return -1;
        }
        for (int slot = 0; slot < zone.activeSlots.size(); slot++) {
            if (clean.equals(cleanOwner(zone.activeSlots.get(slot)))) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Canonical lowercase UUID text, or "" for null, blank or unparsable input. For example, "
     * 123E4567-E89B-12D3-A456-426614174000 " becomes its lowercase form.
     */
    private static String cleanOwner(String owner) {
        if (owner == null || owner.isBlank()) {
            return "";
        }
        try {
            return UUID.fromString(owner.trim()).toString();
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    /** Nombre de propriétaires uniques, quel que soit l'index utilisé par chacun. */
    static int activeSlotCount(Zone zone) {
        if (zone == null || zone.activeSlots == null) {
            return 0;
        }
        Set<String> owners = new HashSet<>();
        for (String owner : zone.activeSlots) {
            String clean = cleanOwner(owner);
            if (!clean.isEmpty()) {
                owners.add(clean);
            }
        }
        return owners.size();
    }

    /**
     * The slot comes from the mob's tag, and it is freed only when the recorded owner of that slot
     * equals the mob's UUID string. A stale or conflicting tag frees nothing.
     */
    private static void releaseDestroyedMob(MinecraftServer server, class_1308 mob) {
        int zoneId = sourceZoneId(mob.method_5752());
        int slot = sourceSlot(mob.method_5752(), zoneId);
        if (zoneId < 0 || slot < 0) {
            return;
        }
        ZoneData data = load(server);
        Zone zone = data.zones.stream()
            .filter(candidate -> candidate.id == zoneId)
            .findFirst()
            .orElse(null);
        if (zone == null || !mob.method_5845().equals(activeOwner(zone, slot))) {
            return;
        }
        // Rien à persister si le slot était déjà libre.
        if (!clearActiveSlot(zone, slot)) {
            return;
        }
        // Lowering the baseline here, together with arming the timer, means tickSpawns finds
        // current equal to lastKnownCount and does not restart the timer. The floor of 0 keeps an
        // unknown baseline of -1 from going lower.
        zone.lastKnownCount = Math.max(0, zone.lastKnownCount - 1);
        class_3218 sourceWorld = getWorld(server, zone.world);
        if (sourceWorld != null && zone.maxMobs > 0) {
            // The timer is armed only for fixed quotas. A stored delay of 0 still waits one
            // second, which is 20 ticks.
            zone.nextRespawnTick = sourceWorld.method_8510() + secondsToTicks(Math.max(1, zone.respawnDelaySeconds));
        }
        save(server, data);
    }

    /**
     * Lowest index not marked occupied, or -1 when the array is full.
     */
    private static int firstFreeSlot(boolean[] occupied) {
        for (int slot = 0; slot < occupied.length; slot++) {
            if (!occupied[slot]) {
                return slot;
            }
        }
        return -1;
    }

    private static class_2338 findSpawnPos(class_3218 world, Zone zone, RenrenixConfig config, SpawnProbe probe) {
        // This generic reason stays unless a more specific case below replaces it. tickSpawns
        // clears it after a successful spawn.
        zone.lastSpawnFailure = "aucun emplacement sûr trouvé (sol, volume, lumière ou règles de l’espèce)";
        // With a defined spawn point, only that point and the block above are tried. The result
        // must lie inside the zone and within the player distance band, and visibility is not
        // checked.
        if (zone.spawnDefined) {
            class_2338 defined = new class_2338(zone.spawnX, zone.spawnY, zone.spawnZ);
            class_2338 candidate = findSpawnCandidate(world, defined, probe);
            if (candidate == null || !zone.contains(candidate)) {
                return null;
            }
            if (!isWithinSpawnDistance(world, candidate, config)) {
                zone.lastSpawnFailure = "point défini hors distance joueur ("
                    + config.mobZoneMinSpawnDistance + "–"
                    + config.mobZoneMaxSpawnDistance + " blocs)";
                return null;
            }
            return candidate;
        }

        // Keeps the search one block above the world minimum and two below its maximum. For
        // example, a zone starting at -70 in a world whose method_31607 is -64 searches from -63.
        int minY = Math.max(world.method_31607() + 1, zone.minY);
        int maxY = Math.min(world.method_31600() - 2, zone.maxY);

        if (minY > maxY) {
            return null;
        }

        class_2338 visibleFallback = null;
        boolean anyLoadedColumn = false;
        boolean rejectedDistance = false;
        // Each attempt draws a random block in the zone. Attempts whose column chunk fails the
        // method_12123 check are skipped but still count toward the config limit.
        for (int attempt = 0; attempt < config.mobZoneSpawnSearchAttempts; attempt++) {
            int x = randomBetween(world, zone.minX, zone.maxX);
            int y = randomBetween(world, minY, maxY);
            int z = randomBetween(world, zone.minZ, zone.maxZ);
            if (!world.method_14178().method_12123(x >> 4, z >> 4)) {
                continue;
            }

            anyLoadedColumn = true;
            class_2338 raw = new class_2338(x, y, z);
            class_2338 candidate = findZoneSpawnCandidate(world, raw, zone, probe, minY, maxY);
            if (candidate == null) {
                continue;
            }
            if (!isWithinSpawnDistance(world, candidate, config)) {
                rejectedDistance = true;
                continue;
            }
            // The first candidate not in direct view is returned at once. The first visible
            // candidate is kept and returned only after every attempt has failed to find a hidden
            // one.
            if (!config.mobZoneAvoidVisibleSpawns || !isImmediatelyVisible(world, candidate, config)) {
                return candidate;
            }
            if (visibleFallback == null) {
                visibleFallback = candidate;
            }
        }
        // The specific reasons are written only when no candidate was found at all. Unloaded
        // columns take precedence over distance rejections.
        if (visibleFallback == null) {
            if (!anyLoadedColumn) {
                zone.lastSpawnFailure = "aucun chunk de la zone chargé";
            } else if (rejectedDistance) {
                zone.lastSpawnFailure = "emplacements hors distance joueur ("
                    + config.mobZoneMinSpawnDistance + "–"
                    + config.mobZoneMaxSpawnDistance + " blocs)";
            }
        }
        return visibleFallback;
    }

    private static class_2338 findZoneSpawnCandidate(
        class_3218 world,
        class_2338 raw,
        Zone zone,
        SpawnProbe probe,
        int minY,
        int maxY
    ) {
        // Les créatures non terrestres ne testent que le point tiré et le bloc au-dessus,
        // sans sortir de la zone.
        if (probe.habitat() != SpawnHabitat.LAND) {
            class_2338 candidate = findSpawnCandidate(world, raw, probe);
            return candidate != null && zone.contains(candidate) ? candidate : null;
        }

        // Les créatures terrestres cherchent un sol solide dans la colonne, entre minY et maxY.
        int surface = world.method_8624(
            class_2902.class_2903.field_13203,
            raw.method_10263(),
            raw.method_10260()
        );
        // The predicate accepts a height only when the block below satisfies method_26206 upward
        // and the probe fits there. landY signals failure with Integer.MIN_VALUE.
        int y = MobZoneSpawnSearch.landY(minY, maxY, surface, raw.method_10264(),
            candidateY -> {
                class_2338 spawnPos = new class_2338(raw.method_10263(), candidateY, raw.method_10260());
                return world.method_8320(spawnPos.method_10074()).method_26206(
                    world,
                    spawnPos.method_10074(),
                    class_2350.field_11036
                ) && isSpawnable(world, spawnPos, probe);
            });
        return y == Integer.MIN_VALUE
            ? null
            : new class_2338(raw.method_10263(), y, raw.method_10260());
    }

    /**
     * Tries raw first, then the block directly above, and returns null when neither fits.
     */
    private static class_2338 findSpawnCandidate(class_3218 world, class_2338 raw, SpawnProbe probe) {
        if (isSpawnable(world, raw, probe)) {
            return raw;
        }
        class_2338 above = raw.method_10084();
        return isSpawnable(world, above, probe) ? above : null;
    }

    private static boolean isWithinSpawnDistance(class_3218 world, class_2338 candidate, RenrenixConfig config) {
        // Distance is measured from method_24955 of the candidate, the same point isSpawnable uses
        // as the block centre.
        class_243 center = class_243.method_24955(candidate);
        return isSpawnDistanceAllowed(
            nearestPlayerDistanceSquared(world, center.field_1352, center.field_1351, center.field_1350),
            config.mobZoneMinSpawnDistance,
            config.mobZoneMaxSpawnDistance
        );
    }

    /**
     * Both bounds are inclusive. With min 24 and max 64, a distance of exactly 24 or 64 passes.
     * When no live player is in the world the squared distance is infinite, so no spawn is ever
     * allowed.
     */
    static boolean isSpawnDistanceAllowed(
        double nearestPlayerDistanceSquared,
        int minimumDistance,
        int maximumDistance
    ) {
        double minimumSquared = (double) minimumDistance * minimumDistance;
        double maximumSquared = (double) maximumDistance * maximumDistance;
        return nearestPlayerDistanceSquared >= minimumSquared
            && nearestPlayerDistanceSquared <= maximumSquared;
    }

    /**
     * Skips players for which method_5805 is false, and returns positive infinity when none
     * remain.
     */
    private static double nearestPlayerDistanceSquared(class_3218 world, double x, double y, double z) {
        double nearest = Double.POSITIVE_INFINITY;
        for (class_3222 player : world.method_18456()) {
            if (!player.method_5805()) {
                continue;
            }
            nearest = Math.min(nearest, player.method_5649(x, y, z));
        }
        return nearest;
    }

    private static boolean isImmediatelyVisible(class_3218 world, class_2338 candidate, RenrenixConfig config) {
        // The target point sits 0.9 above the block centre used elsewhere. Players farther away
        // than the maximum spawn distance are ignored.
        class_243 target = class_243.method_24955(candidate).method_1031(0.0D, 0.9D, 0.0D);
        double maximumSquared = (double) config.mobZoneMaxSpawnDistance
            * config.mobZoneMaxSpawnDistance;
        for (class_3222 player : world.method_18456()) {
            class_243 eye = player.method_33571();
            class_243 toTarget = target.method_1020(eye);
            if (toTarget.method_1027() > maximumSquared) {
                continue;
            }
            if (!isInViewCone(player.method_5828(1.0F), toTarget, DIRECT_VIEW_CONE_COSINE)) {
                continue;
            }
            // A player sees the candidate when it lies in the view cone and the ray from the eye
            // returns type field_1333. Any single such player makes the candidate visible.
            class_239 obstruction = world.method_17742(new class_3959(
                eye,
                target,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                player
            ));
            if (obstruction.method_17783() == class_239.class_240.field_1333) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indique si la cible se trouve dans le cône de vision ; une direction absente
     * ou une cible confondue avec l'œil comptent comme visibles.
     */
    static boolean isInViewCone(class_243 lookDirection, class_243 toTarget, double minimumCosine) {
        // For example, looking along (1,0,0), a target at (1,0,1) gives cosine 0.707 and is
        // visible, while one at (0,0,1) gives 0 and is not.
        if (lookDirection == null || toTarget == null || toTarget.method_1027() < 1.0E-8) {
            return true;
        }
        return lookDirection.method_1029().method_1026(toTarget.method_1029()) >= minimumCosine;
    }

    /**
     * Plain block test used only by teleportTarget: two method_26215 blocks over a block whose top
     * face satisfies method_26206. No mob or spawn rules are involved.
     */
    private static boolean isSpawnable(class_3218 world, class_2338 pos) {
        return world.method_8320(pos).method_26215()
            && world.method_8320(pos.method_10084()).method_26215()
            && world.method_8320(pos.method_10074()).method_26206(world, pos.method_10074(), class_2350.field_11036);
    }

    private static boolean isSpawnable(class_3218 world, class_2338 pos, SpawnProbe probe) {
        // Returns false before moving the probe when the block's chunk fails the method_12123
        // check.
        if (!world.method_14178().method_12123(pos.method_10263() >> 4, pos.method_10260() >> 4)) {
            return false;
        }
        class_1308 mob = probe.mob();
        try {
            class_243 center = class_243.method_24955(pos);
            // The shared probe is moved to the candidate's centre before building its bounds, so
            // every test leaves it at the last position tried.
            mob.method_5808(center.field_1352, center.field_1351, center.field_1350, 0.0F, 0.0F);
            class_238 bounds = mob.method_18377(mob.method_18376()).method_30757(center);
            if (!world.method_8587(mob, bounds) || !world.method_8606(mob)) {
                return false;
            }

            // FLYING needs an empty collision shape at pos, AQUATIC and LAVA need the matching
            // fluid tag, and LAND needs a supporting top face below.
            boolean habitatMatches = switch (probe.habitat()) {
                case AQUATIC -> world.method_8316(pos).method_15767(class_3486.field_15517);
                case LAVA -> world.method_8316(pos).method_15767(class_3486.field_15518);
                case FLYING -> world.method_8320(pos).method_26220(world, pos).method_1110();
                case LAND -> world.method_8320(pos.method_10074())
                    .method_26206(world, pos.method_10074(), class_2350.field_11036);
            };
            return habitatMatches && passesEntitySpawnRestrictions(world, probe.type(), mob, pos);
        } catch (RuntimeException exception) {
            warnModCompatibilityOnce(class_1299.method_5890(probe.type()).toString(), "validation du volume de spawn", exception);
            return false;
        }
    }

    /**
     * Wraps the real mob in a probe so that it goes through the same checks the probe passed.
     */
    private static boolean isEntitySpawnAllowed(
        class_3218 world,
        class_1299<?> type,
        class_1308 mob,
        class_2338 pos,
        SpawnHabitat habitat
    ) {
        SpawnProbe actual = new SpawnProbe(type, mob, habitat);
        return isSpawnable(world, pos, actual);
    }

    private static boolean passesEntitySpawnRestrictions(
        class_3218 world,
        class_1299<?> type,
        class_1308 mob,
        class_2338 pos
    ) {
        try {
            // All three rules must pass with reason field_16459. This reason differs from the
            // field_16462 used to initialize fresh mobs.
            return class_1317.method_20638(type, world, class_3730.field_16459, pos, world.field_9229)
                && mob.method_5979(world, class_3730.field_16459)
                && mob.method_5957(world);
        } catch (RuntimeException exception) {
            warnModCompatibilityOnce(class_1299.method_5890(type).toString(), "validation des règles de spawn", exception);
            return false;
        }
    }

    private static int randomBetween(class_3218 world, int min, int max) {
        // Equal or inverted bounds return min. Otherwise min plus method_43048(max - min + 1) is
        // returned, so both ends can be reached.
        if (min >= max) {
            return min;
        }
        return min + world.field_9229.method_43048(max - min + 1);
    }

    private static int defaultRespawnDelay(int maxMobs) {
        return maxMobs > 0 ? DEFAULT_RESPAWN_DELAY_SECONDS : 0;
    }

    private static long secondsToTicks(int seconds) {
        // Values below 1 become one second. For example, 0 gives 20 ticks and 60 gives 1200.
        return Math.max(1, seconds) * 20L;
    }

    private static boolean hasNearbyPlayer(MinecraftServer server, class_3218 world, Zone zone, int range) {
        // The range has a floor of 16 blocks. For example, a range of 10 becomes 16, and the
        // squared limit is 256, measured to the nearest face of the zone box.
        double rangeSquared = Math.max(16, range) * Math.max(16, range);
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player.method_37908() != world) {
                continue;
            }
            if (squaredDistanceFromZone(
                zone,
                player.method_23317(),
                player.method_23318(),
                player.method_23321()
            ) <= rangeSquared) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the mob's zone tag against the given list. Returns null when the tag is absent (id
     * -1) or names no listed zone.
     */
    private static Zone taggedZone(class_1308 mob, List<Zone> zones) {
        int id = sourceZoneId(mob.method_5752());
        for (Zone zone : zones) {
            if (zone.id == id) {
                return zone;
            }
        }
        return null;
    }

    /**
     * Returns the first zone tag with a numeric suffix and skips slot tags. A tag like
     * "renrenix_mobzone_abc" is ignored, and -1 means none was found.
     */
    static int sourceZoneId(Iterable<String> tags) {
        for (String tag : tags) {
            if (!tag.startsWith(ZONE_TAG_PREFIX) || tag.startsWith(ZONE_SLOT_TAG_PREFIX)) {
                continue;
            }
            try {
                return Integer.parseInt(tag.substring(ZONE_TAG_PREFIX.length()));
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    /**
     * The trailing underscore in the prefix keeps zone 1 from matching zone 12's tags.
     * "renrenix_mobzone_slot_1_" is not a prefix of "renrenix_mobzone_slot_12_0". Returns -1
     * when no tag has a parsable slot.
     */
    static int sourceSlot(Iterable<String> tags, int zoneId) {
        String prefix = ZONE_SLOT_TAG_PREFIX + zoneId + "_";
        for (String tag : tags) {
            if (!tag.startsWith(prefix)) {
                continue;
            }
            try {
                return Integer.parseInt(tag.substring(prefix.length()));
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    private static void removeSlotTags(class_1308 mob, int zoneId) {
        String prefix = ZONE_SLOT_TAG_PREFIX + zoneId + "_";
        // Iterates over a copy so that method_5738 can change the tag set during the loop.
        for (String tag : List.copyOf(mob.method_5752())) {
            if (tag.startsWith(prefix)) {
                mob.method_5738(tag);
            }
        }
    }

    private static String zoneTag(int id) {
        return ZONE_TAG_PREFIX + id;
    }

    static String slotTag(int zoneId, int slot) {
        return ZONE_SLOT_TAG_PREFIX + zoneId + "_" + slot;
    }

    public static class_3218 worldFor(MinecraftServer server, Zone zone) {
        return zone == null ? null : getWorld(server, zone.world);
    }

    /**
     * A defined spawn point is returned as is. Otherwise the box centre is used, clamped into
     * build height, and when that block fails isSpawnable the height comes from heightmap
     * field_13203 at the same x and z.
     */
    public static class_2338 teleportTarget(class_3218 world, Zone zone) {
        if (zone.spawnDefined) {
            return new class_2338(zone.spawnX, zone.spawnY, zone.spawnZ);
        }
        int x = (int) Math.floor(zone.centerX());
        int z = (int) Math.floor(zone.centerZ());
        int configuredY = Math.max(
            world.method_31607() + 1,
            Math.min(world.method_31600() - 2, (int) Math.floor(zone.centerY()))
        );
        class_2338 configured = new class_2338(x, configuredY, z);
        if (isSpawnable(world, configured)) {
            return configured;
        }

        int surfaceY = world.method_8624(class_2902.class_2903.field_13203, x, z);
        return new class_2338(
            x,
            Math.max(world.method_31607() + 1, Math.min(world.method_31600() - 2, surfaceY)),
            z
        );
    }

    /**
     * Rounds up. For example, 21 ticks left gives 2 seconds. An unknown world or an expired timer
     * gives 0.
     */
    public static long remainingRespawnSeconds(MinecraftServer server, Zone zone) {
        class_3218 world = worldFor(server, zone);
        if (world == null || zone.nextRespawnTick <= world.method_8510()) {
            return 0L;
        }
        return (zone.nextRespawnTick - world.method_8510() + 19L) / 20L;
    }

    /**
     * The first matching state wins: unknown world, peaceful pause, no nearby player, quota
     * reached, timer pending, then the last spawn failure, or active.
     */
    public static String runtimeState(MinecraftServer server, Zone zone, int activeMobs) {
        class_3218 world = worldFor(server, zone);
        if (world == null) {
            return "dimension indisponible";
        }
        if (world.method_8407() == class_1267.field_5801) {
            return "pause (difficulte paisible)";
        }
        RenrenixConfig config = RenrenixConfig.get(server);
        if (!hasNearbyPlayer(server, world, zone, config.mobZonePlayerRange)) {
            return "veille (aucun joueur proche)";
        }
        int maximum = Math.max(1, zone.maxMobs > 0 ? zone.maxMobs : config.mobZoneMaxPerZone);
        if (activeMobs >= maximum) {
            return "quota atteint";
        }
        long remaining = remainingRespawnSeconds(server, zone);
        return remaining > 0L
            ? "respawn dans " + remaining + "s"
            : zone.lastSpawnFailure == null ? "active" : "en attente : " + zone.lastSpawnFailure;
    }

    /**
     * Linear search over the server's worlds. An unparsable id gives null without a search.
     */
    private static class_3218 getWorld(MinecraftServer server, String worldId) {
        class_2960 id = class_2960.method_12829(worldId);
        if (id == null) {
            return null;
        }
        for (class_3218 world : server.method_3738()) {
            if (world.method_27983().method_29177().equals(id)) {
                return world;
            }
        }
        return null;
    }

    /**
     * Three stages. Within the recheck window the cache is returned; after it, an unchanged
     * modification time only renews the window; otherwise the file is parsed again and repaired.
     */
    private static synchronized ZoneData load(MinecraftServer server) {
        Path file = getFile(server);
        long now = System.currentTimeMillis();
        if (cachedData != null && file.equals(cachedFile) && now < cachedNextCheckAtMs) {
            return cachedData;
        }

        long modifiedAt = getModifiedAt(file);
        if (cachedData != null && file.equals(cachedFile) && cachedModifiedAt == modifiedAt) {
            cachedNextCheckAtMs = now + CACHE_RECHECK_MS;
            return cachedData;
        }

        SafeJsonStorage.invalidate(file);
        // Repairs after parsing: null lists become empty, null entries are dropped, zones are
        // normalized, tombstones below 1 or repeated are removed in order, and tombstones matching
        // an active zone id are discarded.
        ZoneData data = SafeJsonStorage.load(file, GSON, ZoneData.class, ZoneData::new, loaded -> {
            if (loaded.zones == null) {
                loaded.zones = new ArrayList<>();
            }
            loaded.zones.removeIf(zone -> zone == null);
            loaded.zones.forEach(MobZoneManager::normalizeZone);

            if (loaded.allowedSpawnZones == null) {
                loaded.allowedSpawnZones = new ArrayList<>();
            }
            loaded.allowedSpawnZones.removeIf(zone -> zone == null);

            if (loaded.deletedZoneIds == null) {
                loaded.deletedZoneIds = new ArrayList<>();
            }
            loaded.deletedZoneIds.removeIf(id -> id == null || id < 1);
            loaded.deletedZoneIds = new ArrayList<>(new LinkedHashSet<>(loaded.deletedZoneIds));
            Set<Integer> activeIds = new HashSet<>();
            loaded.zones.forEach(zone -> activeIds.add(zone.id));
            loaded.deletedZoneIds.removeIf(activeIds::contains);
        }, "mob-zones.json");
        cache(file, data);
        return data;
    }

    /**
     * The cache is refreshed only when SafeJsonStorage.save reports success. The in-memory objects
     * keep any changes either way.
     */
    private static synchronized void save(MinecraftServer server, ZoneData data) {
        Path file = getFile(server);

        if (SafeJsonStorage.save(file, GSON, data, "mob-zones.json")) {
            cache(file, data);
        }
    }

    /**
     * Also resets both cursors and the warning set, so the next load reads the file again.
     */
    public static synchronized void clearCache() {
        cachedData = null;
        cachedFile = null;
        cachedModifiedAt = Long.MIN_VALUE;
        cachedNextCheckAtMs = 0L;
        synchronized (MOD_COMPATIBILITY_WARNINGS) {
            MOD_COMPATIBILITY_WARNINGS.clear();
        }
        spawnCursor = 0;
        cleanupPlayerCursor = 0;
    }

    /**
     * Duplicate owners keep only their first slot. maxMobs is clamped to 0–500, the delay to
     * 0–3600 seconds and the baseline to at least -1. Inverted bounds are swapped, and a blank
     * world defaults to minecraft:overworld.
     */
    static void normalizeZone(Zone zone) {
        if (zone.profiles == null) {
            zone.profiles = new ArrayList<>();
        } else {
            zone.profiles = new ArrayList<>(zone.profiles);
        }
        if (zone.activeSlots == null) {
            zone.activeSlots = new ArrayList<>();
        } else {
            zone.activeSlots = new ArrayList<>(zone.activeSlots);
            Set<String> seenOwners = new HashSet<>();
            for (int slot = 0; slot < zone.activeSlots.size(); slot++) {
                String owner = cleanOwner(zone.activeSlots.get(slot));
                if (!owner.isEmpty() && !seenOwners.add(owner)) {
                    owner = "";
                }
                zone.activeSlots.set(slot, owner);
            }
        }
        normalizeOwnerLocations(zone);
        zone.mob = normalizeMob(zone.mob);
        zone.world = zone.world == null || zone.world.isBlank() ? "minecraft:overworld" : zone.world;
        zone.maxMobs = Math.max(0, Math.min(500, zone.maxMobs));
        zone.respawnDelaySeconds = Math.max(0, Math.min(3_600, zone.respawnDelaySeconds));
        zone.lastKnownCount = Math.max(-1, zone.lastKnownCount);

        if (zone.maxX < zone.minX) {
            int swap = zone.minX;
            zone.minX = zone.maxX;
            zone.maxX = swap;
        }
        if (zone.maxY < zone.minY) {
            int swap = zone.minY;
            zone.minY = zone.maxY;
            zone.maxY = swap;
        }
        if (zone.maxZ < zone.minZ) {
            int swap = zone.minZ;
            zone.minZ = zone.maxZ;
            zone.maxZ = swap;
        }
    }

    /**
     * Copies the list and nulls invalid entries and entries of ownerless slots. It must run after
     * activeSlots is cleaned, since it reads owners through activeOwner.
     */
    private static void normalizeOwnerLocations(Zone zone) {
        if (zone.activeSlotLocations == null) {
            zone.activeSlotLocations = new ArrayList<>();
            return;
        }
        zone.activeSlotLocations = new ArrayList<>(zone.activeSlotLocations);
        for (int slot = 0; slot < zone.activeSlotLocations.size(); slot++) {
            SlotOwnerLocation location = zone.activeSlotLocations.get(slot);
            // Une position n'est gardée que si elle est valide et que le slot a un propriétaire.
            if (location == null || !location.isValid() || activeOwner(zone, slot).isEmpty()) {
                zone.activeSlotLocations.set(slot, null);
            }
        }
    }

    /**
     * Records the modification time after a write, so the next check does not treat this class's
     * own save as an outside change.
     */
    private static void cache(Path file, ZoneData data) {
        cachedFile = file;
        cachedModifiedAt = getModifiedAt(file);
        cachedNextCheckAtMs = System.currentTimeMillis() + CACHE_RECHECK_MS;
        cachedData = data;
    }

    /**
     * Returns -1 for a missing file and -2 on an I/O error. Either value still allows a later
     * comparison to detect the file appearing.
     */
    private static long getModifiedAt(Path file) {
        try {
            return Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : -1L;
        } catch (IOException exception) {
            return -2L;
        }
    }

    /**
     * The file sits at renrenix-rp/mob-zones.json under the path method_27050 returns for
     * field_24188.
     */
    private static Path getFile(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
            .resolve("renrenix-rp")
            .resolve("mob-zones.json");
    }

    /**
     * Root object written to the JSON file: mob zones, allowed-spawn boxes and tombstoned zone
     * ids.
     */
    private static class ZoneData {
        private List<Zone> zones = new ArrayList<>();
        private List<AllowedSpawnZone> allowedSpawnZones = new ArrayList<>();
        private List<Integer> deletedZoneIds = new ArrayList<>();

        /**
         * One above the largest id among active and tombstoned zones. An empty registry gives 1.
         */
        private int nextId() {
            int activeMaximum = zones.stream().mapToInt(zone -> zone.id).max().orElse(0);
            int deletedMaximum = deletedZoneIds.stream().mapToInt(Integer::intValue).max().orElse(0);
            return Math.max(activeMaximum, deletedMaximum) + 1;
        }

        private int nextAllowedId() {
            return allowedSpawnZones.stream().mapToInt(zone -> zone.id).max().orElse(0) + 1;
        }
    }

    /**
     * An inclusive box in which one mob type may stand without being blocked. matches fails when
     * mob or world is null.
     */
    public static class AllowedSpawnZone {
        public int id;
        public String mob;
        public String world;
        public int minX;
        public int minY;
        public int minZ;
        public int maxX;
        public int maxY;
        public int maxZ;

        public boolean matches(String mobId, String worldId, class_2338 pos) {
            return mob != null
                && mob.equals(mobId)
                && world != null
                && world.equals(worldId)
                && pos.method_10263() >= minX
                && pos.method_10263() <= maxX
                && pos.method_10264() >= minY
                && pos.method_10264() <= maxY
                && pos.method_10260() >= minZ
                && pos.method_10260() <= maxZ;
        }

        public String format() {
            return "#"
                + id
                + " "
                + displayMob(mob)
                + " - Monde "
                + displayWorld(world)
                + " [" + minX + " " + minY + " " + minZ + "]"
                + " -> [" + maxX + " " + maxY + " " + maxZ + "]";
        }
    }

    /**
     * Spawn placement class chosen by createSpawnProbe. It selects the fluid, air or ground test
     * in isSpawnable.
     */
    private enum SpawnHabitat {
        LAND,
        AQUATIC,
        LAVA,
        FLYING
    }

    private record SpawnProbe(class_1299<?> type, class_1308 mob, SpawnHabitat habitat) {
    }

    /**
     * replaceProfile is true only for freshly created mobs, whose profile spawnOne must capture.
     */
    private record ProfiledMob(class_1308 mob, boolean replaceProfile) {
    }

    /**
     * occupied marks slot indices below the quota, totalActive counts distinct owners, and changed
     * tells callers to save.
     */
    private record SlotOccupancy(boolean[] occupied, int totalActive, boolean changed) {
    }

    /**
     * Last known world and chunk of a slot's owner, stored in JSON. The private no-argument
     * constructor serves deserialization.
     */
    public static class SlotOwnerLocation {
        public String world;
        public int chunkX;
        public int chunkZ;

        private SlotOwnerLocation() {
        }

        SlotOwnerLocation(String world, int chunkX, int chunkZ) {
            this.world = world;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        boolean isValid() {
            return world != null && class_2960.method_12829(world) != null;
        }

        /**
         * Value equality lets setOwnerLocation skip unchanged writes.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof SlotOwnerLocation location
                && chunkX == location.chunkX
                && chunkZ == location.chunkZ
                && Objects.equals(world, location.world);
        }

        @Override
        public int hashCode() {
            return Objects.hash(world, chunkX, chunkZ);
        }
    }

    private record SpawnResult(int spawned, boolean profileChanged) {
        private static final SpawnResult NONE = new SpawnResult(0, false);
    }

    /**
     * found is false only for an unknown zone id. releasedSlots and deferredSlots are computed by
     * repair.
     */
    public record RepairResult(boolean found, int releasedSlots, int deferredSlots, int activeSlots) {
        private static final RepairResult NOT_FOUND = new RepairResult(false, 0, 0, 0);
    }

    /**
     * Public fields are serialized by Gson. lastSpawnFailure is transient, so it is never saved
     * and starts as null after every reload.
     */
    public static class Zone {
        public int id;
        public String mob;
        public String world;
        public int minX;
        public int minY;
        public int minZ;
        public int maxX;
        public int maxY;
        public int maxZ;
        public int maxMobs;
        public int respawnDelaySeconds;
        public int lastKnownCount = -1;
        public long nextRespawnTick;
        public transient String lastSpawnFailure;
        public boolean spawnDefined;
        public int spawnX;
        public int spawnY;
        public int spawnZ;
        public List<String> profiles = new ArrayList<>();
        public List<String> activeSlots = new ArrayList<>();
        public List<SlotOwnerLocation> activeSlotLocations = new ArrayList<>();

        public boolean contains(class_2338 pos) {
            return pos.method_10263() >= minX
                && pos.method_10263() <= maxX
                && pos.method_10264() >= minY
                && pos.method_10264() <= maxY
                && pos.method_10260() >= minZ
                && pos.method_10260() <= maxZ;
        }

        /**
         * Extends each maximum by one so that the box covers the full last block.
         */
        public class_238 box() {
            return new class_238(minX, minY, minZ, maxX + 1.0D, maxY + 1.0D, maxZ + 1.0D);
        }

        public double centerX() {
            return (minX + maxX) / 2.0D;
        }

        public double centerY() {
            return (minY + maxY) / 2.0D;
        }

        public double centerZ() {
            return (minZ + maxZ) / 2.0D;
        }

        /** Demi-largeur horizontale maximale de la zone, arrondie au bloc supérieur. */
        public int horizontalRadius() {
            // For example, x from 0 to 9 (10 blocks) and z from 0 to 4 give ceil(10 / 2) = 5, and
            // an 11-block width gives 6.
            return (int) Math.ceil(Math.max(maxX - minX + 1, maxZ - minZ + 1) / 2.0D);
        }

        public int profileCount() {
            if (profiles == null) {
                return 0;
            }
            return (int) profiles.stream().filter(value -> value != null && !value.isBlank()).count();
        }

        public String format() {
            String limit = maxMobs > 0 ? " - Max " + maxMobs : " - Max auto";
            // Shows at least one second, matching the floor secondsToTicks applies to a stored
            // delay of 0.
            String respawn = maxMobs > 0 ? " - Respawn " + Math.max(1, respawnDelaySeconds) + "s" : "";
            String spawn = spawnDefined
                ? " - Spawn [" + spawnX + " " + spawnY + " " + spawnZ + "]"
                : " - Spawn auto";
            String profilesDescription = profileCount() > 0 ? " - Profils " + profileCount() : "";
            return "#"
                + id
                + " "
                + displayMob(mob)
                + " - Monde "
                + displayWorld(world)
                + " [" + minX + " " + minY + " " + minZ + "]"
                + " -> [" + maxX + " " + maxY + " " + maxZ + "]"
                + limit
                + respawn
                + spawn
                + profilesDescription;
        }
    }

    /**
     * The three vanilla dimensions get short names. Any other id is shown raw, and null or blank
     * shows "Inconnu".
     */
    private static String displayWorld(String world) {
        if ("minecraft:overworld".equals(world)) {
            return "Overworld";
        }
        if ("minecraft:the_nether".equals(world)) {
            return "Nether";
        }
        if ("minecraft:the_end".equals(world)) {
            return "End";
        }
        return world == null || world.isBlank() ? "Inconnu" : world;
    }

    private static String displayMob(String mob) {
        // Drops the namespace, turns underscores into spaces and capitalizes each word. For
        // example, "minecraft:cave_spider" gives "Cave Spider"; without a colon, indexOf returns
        // -1 and the whole string is used.
        String name = mob == null ? "Mob" : mob.substring(mob.indexOf(':') + 1).replace('_', ' ');
        if (name.isBlank()) {
            return "Mob";
        }
        StringBuilder builder = new StringBuilder();
        for (String part : name.split(" ")) {
            if (part.isBlank()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.toString();
    }
}
