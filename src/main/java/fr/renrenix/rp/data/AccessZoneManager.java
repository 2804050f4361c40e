/*
 * Stores access zones, which are boxes in a named world, in a JSON file and enforces them on every
 * server tick. Each change loads the stored data, edits a copy, normalizes it and saves it, then
 * returns a copy of the zone, or null when the save fails. tick visits each non-free zone and each
 * online player inside it and checks the zone's requirements. It then lets
 * AccessZoneEnforcementPolicy decide whether to notify the player, audit the entry or push the
 * player out. Two bounded in-memory trackers throttle notices and audits per player, zone and
 * mode, and forget, clearRuntime and pruneRuntime maintain them.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.guild.GuildRank;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class AccessZoneManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A strict zone keeps pushing a refused player back, so its refusal notice may repeat every
     * 2.5 s, while warning and controlled notices wait a full minute.
     */
    private static final long STRICT_NOTICE_COOLDOWN_MS = 2500L;
    private static final long PASSIVE_NOTICE_COOLDOWN_MS = 60_000L;
    /**
     * This is the longest throttle window, so pruneRuntime uses it as the age cutoff for both
     * trackers.
     */
    private static final long CONTROLLED_AUDIT_COOLDOWN_MS = 5 * 60_000L;
    /**
     * Size limit handed to each of the two cooldown trackers below.
     */
    private static final int MAX_RUNTIME_ENTRIES = 4096;

    /**
     * The key holds the player, the zone and the mode, so changing a zone's mode starts a new
     * throttle window for everyone in it.
     */
    private static final AccessZoneCooldownTracker<RuntimeKey> MESSAGE_COOLDOWNS =
            new AccessZoneCooldownTracker<>(MAX_RUNTIME_ENTRIES);
    private static final AccessZoneCooldownTracker<RuntimeKey> CONTROLLED_AUDIT_COOLDOWNS =
            new AccessZoneCooldownTracker<>(MAX_RUNTIME_ENTRIES);

    private AccessZoneManager() {
    }

    /**
     * Drops every entry for this player's UUID from both trackers, across all zones and modes.
     */
    public static void forget(class_3222 player) {
        UUID playerId = player.method_5667();
        MESSAGE_COOLDOWNS.removeIf(key -> key.playerId.equals(playerId));
        CONTROLLED_AUDIT_COOLDOWNS.removeIf(key -> key.playerId.equals(playerId));
    }

    /** Clears all per-player runtime throttles. */
    public static void clearRuntime() {
        MESSAGE_COOLDOWNS.clear();
        CONTROLLED_AUDIT_COOLDOWNS.clear();
    }

    /** Purges throttle entries older than the audit cooldown window. */
    public static void pruneRuntime(long now) {
        // Example: with now = 1_000_000 the cutoff is 700_000. No notice window lasts longer than
        // the audit window, so entries older than this no longer throttle anything.
        long oldest = now - CONTROLLED_AUDIT_COOLDOWN_MS;
        MESSAGE_COOLDOWNS.pruneOlderThan(oldest);
        CONTROLLED_AUDIT_COOLDOWNS.pruneOlderThan(oldest);
    }

    /**
     * Sorts the two corners on each axis and adds 1.0 to the upper edges, so block corners cover
     * the whole far block. For example, x values 10 and 5 give x1 = 5 and x2 = 11. The id is the
     * highest existing id plus one, reputation is clamped to [-100, 100] and new zones start
     * STRICT.
     */
    public static AccessZone create(class_3218 world, String name, class_243 first, class_243 second, String minRank, int minReputation) {
        MinecraftServer server = world.method_8503();
        // Edits go to a copy of the loaded data, and only a successful save persists them.
        AccessZoneData data = load(server).copy();
        AccessZone zone = new AccessZone();
        zone.id = data.nextId();
        zone.name = clean(name, 48, "Zone d'Acc\u00E8s");
        zone.world = world.method_27983().method_29177().toString();
        zone.x1 = Math.min(first.field_1352, second.field_1352);
        zone.y1 = Math.min(first.field_1351, second.field_1351);
        zone.z1 = Math.min(first.field_1350, second.field_1350);
        zone.x2 = Math.max(first.field_1352, second.field_1352) + 1.0;
        zone.y2 = Math.max(first.field_1351, second.field_1351) + 1.0;
        zone.z2 = Math.max(first.field_1350, second.field_1350) + 1.0;
        zone.minRank = GuildRank.normalize(minRank);
        zone.minReputation = Math.max(-100, Math.min(100, minReputation));
        zone.mode = AccessZoneMode.STRICT.storageId();
        zone.createdAt = Instant.now().toString();
        data.zones.add(zone);
        // The caller gets a copy, not the instance that was written.
        return save(server, data) ? zone.copy() : null;
    }

    /**
     * Returns false without saving when no zone has this id, and false when the save fails.
     */
    public static boolean delete(MinecraftServer server, int id) {
        AccessZoneData data = load(server).copy();
        boolean removed = data.zones.removeIf(zone -> zone.id == id);
        return removed && save(server, data);
    }

    public static AccessZone setPermit(MinecraftServer server, int id, String permit) {
        // A blank permit clears the requirement, and any other value is trimmed and cut to 48
        // characters.
        return update(server, id, zone -> zone.requiredPermit = clean(permit, 48, ""));
    }

    public static AccessZone setMastery(MinecraftServer server, int id, String mastery) {
        return update(server, id, zone -> zone.requiredMastery = clean(mastery, 48, ""));
    }

    public static AccessZone setDungeonRequirement(MinecraftServer server, int id, int completions) {
        // Negative counts become 0, which turns the dungeon check off.
        return update(server, id, zone -> zone.minDungeonCompletions = Math.max(0, completions));
    }

    public static AccessZone setCriminalRecordBlock(MinecraftServer server, int id, boolean blocked) {
        return update(server, id, zone -> zone.blockCriminalRecord = blocked);
    }

    /**
     * A factionId of 0 or less turns the check off, and the requirement text is mapped to member,
     * ally, nonrival or none.
     */
    public static AccessZone setFactionRequirement(MinecraftServer server, int id, int factionId, String requirement) {
        return update(server, id, zone -> {
            zone.requiredFactionId = Math.max(0, factionId);
            zone.requiredFactionMode = normalizeFactionMode(requirement);
        });
    }

    public static AccessZone setMode(MinecraftServer server, int id, AccessZoneMode mode) {
        // A null mode returns null without loading or saving anything.
        if (mode == null) {
            return null;
        }
        return update(server, id, zone -> zone.mode = mode.storageId());
    }

    public static List<AccessZone> list(MinecraftServer server) {
        return load(server).zones.stream()
                .sorted(Comparator.comparingInt(zone -> zone.id))
                .map(AccessZone::copy)
                .toList();
    }

    public static boolean exists(MinecraftServer server, int id) {
        return find(load(server), id) != null;
    }

    public static void tick(MinecraftServer server) {
        // list reloads the stored zones on each call, and the loop works on copies sorted by id.
        for (AccessZone zone : list(server)) {
            AccessZoneMode mode = zone.accessMode();
            if (mode == AccessZoneMode.FREE) {
                continue;
            }
            class_3218 world = world(server, zone.world);
            if (world == null) {
                continue;
            }
            // Every online player is scanned again for each zone, so the work grows with zones
            // times players. Players in other worlds are skipped by comparing world references.
            for (class_3222 player : server.method_3760().method_14571()) {
                if (player.method_37908() != world || !zone.contains(player)) {
                    continue;
                }
                // Eligibility is worked out for each player inside the zone, and the policy maps
                // it, with the mode, to notify, audit and block flags.
                AccessZoneEnforcementPolicy.Decision decision = AccessZoneEnforcementPolicy.decide(
                        mode,
                        canEnter(server, player, zone)
                );
                if (decision.notifyPlayer()) {
                    sendNotice(player, zone, mode);
                }
                if (decision.auditEntry()) {
                    auditControlledEntry(server, player, zone, mode);
                }
                if (decision.blockMovement()) {
                    // The correction point is the player's previous position when that lies
                    // outside the zone, otherwise the nearest point just past a side of the zone.
                    class_243 previous = new class_243(player.field_6014, player.field_6036, player.field_5969);
                    class_243 correction = zone.contains(previous) ? exitPoint(zone, player) : previous;
                    // Registers the correction with RenrenixSecurity under the access_zone source,
                    // using the same target as the teleport, before the player is moved.
                    RenrenixSecurity.grantPosition(
                            player,
                            SecurityCapability.POSITION_CORRECTION,
                            "renrenix_rp:access_zone",
                            player.method_51469(),
                            correction,
                            0.75D,
                            750L
                    );
                    player.method_5859(correction.field_1352, correction.field_1351, correction.field_1350);
                }
            }
        }
    }

    /**
     * Staff always pass, and a profile that has not finished its first join always fails. The base
     * rule only counts rank when the zone's rank is above G. In that case, a guild card with a
     * high enough rank, or enough reputation, is sufficient. Otherwise reputation alone decides.
     * Each optional requirement set on the zone must then also hold.
     */
    private static boolean canEnter(MinecraftServer server, class_3222 player, AccessZone zone) {
        if (RenrenixPermissions.isStaff(player)) {
            return true;
        }
        RpProfile profile = RpDataManager.get(player);
        if (!profile.isFirstJoinCompleted()) {
            return false;
        }
        GuildRank required = GuildRank.fromString(zone.minRank);
        GuildRank current = GuildRank.fromString(profile.getGuildRank());
        GuildRank defaultRank = GuildRank.fromString("G");
        // If either rank string does not parse, the rank is treated as not required.
        boolean rankRequired = required != null && defaultRank != null && required.level() > defaultRank.level();
        boolean rankOk = !rankRequired || (profile.hasGuildCard() && current != null && current.level() >= required.level());
        boolean reputationOk = profile.getReputation() >= zone.minReputation;
        // Example: a zone above G with minimum reputation 20 admits a player who has no guild card
        // but 30 reputation, and refuses the same player with 10 reputation.
        boolean baseOk = rankRequired ? rankOk || reputationOk : reputationOk;
        if (!baseOk) {
            return false;
        }

        if (!zone.requiredPermit.isBlank() && !containsIgnoreCase(profile.getPermits(), zone.requiredPermit)) {
            return false;
        }
        if (!zone.requiredMastery.isBlank() && !containsIgnoreCase(profile.getMasteredJobs(), zone.requiredMastery)) {
            return false;
        }
        // A minimum of 0 skips the count lookup entirely.
        if (zone.minDungeonCompletions > 0 && ProgressionManager.dungeonCompletionCount(profile) < zone.minDungeonCompletions) {
            return false;
        }
        if (zone.blockCriminalRecord) {
            JusticeManager.CriminalRecord record = JusticeManager.getRecord(server, player.method_5667());
            // A player with no record passes, and only a public signal that is active at the
            // current time blocks entry.
            if (record != null && record.hasPublicSignal(System.currentTimeMillis())) {
                return false;
            }
        }
        if (zone.requiredFactionId > 0 && !factionRequirementOk(server, profile, zone)) {
            return false;
        }
        return true;
    }

    /**
     * Throttled per player, zone and mode with the cooldowns above. WARNING and CONTROLLED get
     * informational texts, and every other mode that reaches this point gets the refusal error.
     * tick never calls this for FREE zones.
     */
    private static void sendNotice(class_3222 player, AccessZone zone, AccessZoneMode mode) {
        long now = System.currentTimeMillis();
        RuntimeKey key = new RuntimeKey(player.method_5667(), zone.id, mode);
        long cooldown = mode == AccessZoneMode.STRICT ? STRICT_NOTICE_COOLDOWN_MS : PASSIVE_NOTICE_COOLDOWN_MS;
        if (!MESSAGE_COOLDOWNS.allow(key, now, cooldown)) {
            return;
        }
        String requirements = requirementText(zone);
        if (mode == AccessZoneMode.WARNING) {
            player.method_7353(RpText.info("Attention : " + zone.name + " est normalement r\u00E9serv\u00E9e (" + requirements + "). Vous pouvez entrer."), false);
            return;
        }
        if (mode == AccessZoneMode.CONTROLLED) {
            player.method_7353(RpText.info("Zone contr\u00F4l\u00E9e : " + zone.name + " (" + requirements + "). Votre entr\u00E9e est autoris\u00E9e mais peut \u00EAtre v\u00E9rifi\u00E9e."), false);
            return;
        }
        player.method_7353(RpText.error("Acc\u00E8s refus\u00E9 : " + zone.name + " demande " + requirements + "."), false);
    }

    /**
     * Writes at most one staff audit line per player, zone and mode every five minutes, under the
     * "monde" category with the player's name as actor.
     */
    private static void auditControlledEntry(MinecraftServer server, class_3222 player, AccessZone zone, AccessZoneMode mode) {
        long now = System.currentTimeMillis();
        RuntimeKey key = new RuntimeKey(player.method_5667(), zone.id, mode);
        if (!CONTROLLED_AUDIT_COOLDOWNS.allow(key, now, CONTROLLED_AUDIT_COOLDOWN_MS)) {
            return;
        }
        StaffAuditLogger.log(
                server,
                "monde",
                player.method_5477().getString(),
                "quartier controle entree zone=#" + zone.id + " nom=" + zone.name + " joueur=" + player.method_5845()
        );
    }

    /**
     * Rank and reputation are always listed as alternatives, to match the either/or base rule in
     * canEnter. Each optional requirement is added only when it is set.
     */
    private static String requirementText(AccessZone zone) {
        return "le rang " + zone.minRank
                + " ou une r\u00E9putation minimum de " + zone.minReputation
                + (zone.requiredPermit.isBlank() ? "" : ", le permis " + zone.requiredPermit)
                + (zone.requiredMastery.isBlank() ? "" : ", la ma\u00EEtrise " + zone.requiredMastery)
                + (zone.minDungeonCompletions <= 0 ? "" : ", " + zone.minDungeonCompletions + " donjon(s)")
                + (zone.blockCriminalRecord ? ", un casier vierge" : "")
                + (zone.requiredFactionId <= 0 ? "" : ", la guilde #" + zone.requiredFactionId + " (" + zone.requiredFactionMode + ")");
    }

    /**
     * Measures the distance to the four vertical sides and returns a point one ulp beyond the
     * nearest side, keeping y. contains includes the bounds, so only a point past the edge lies
     * outside. Ties go to west, then east, then north. Example: for x 5..11 and z 0..20, a player
     * at x = 10.2, z = 8 is 0.8 from east and goes to nextUp(11).
     */
    private static class_243 exitPoint(AccessZone zone, class_3222 player) {
        double x = player.method_23317();
        double y = player.method_23318();
        double z = player.method_23321();
        double west = x - zone.x1;
        double east = zone.x2 - x;
        double north = z - zone.z1;
        double south = zone.z2 - z;
        double nearest = Math.min(Math.min(west, east), Math.min(north, south));
        if (nearest == west) {
            return new class_243(Math.nextDown(zone.x1), y, z);
        }
        if (nearest == east) {
            return new class_243(Math.nextUp(zone.x2), y, z);
        }
        if (nearest == north) {
            return new class_243(x, y, Math.nextDown(zone.z1));
        }
        return new class_243(x, y, Math.nextUp(zone.z2));
    }

    /**
     * Returns null for a malformed id or for a world the server does not have, and tick skips the
     * zone in either case.
     */
    private static class_3218 world(MinecraftServer server, String worldId) {
        class_2960 id = class_2960.method_12829(worldId);
        if (id == null) {
            return null;
        }
        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, id);
        return server.method_3847(key);
    }

    private static boolean containsIgnoreCase(List<String> values, String expected) {
        // A blank expected value matches any list, and null entries in the list are skipped.
        String cleanExpected = expected == null ? "" : expected.trim();
        if (cleanExpected.isBlank()) {
            return true;
        }
        for (String value : values) {
            if (value != null && value.equalsIgnoreCase(cleanExpected)) {
                return true;
            }
        }
        return false;
    }


    /**
     * An unknown faction id does not restrict entry. "member" checks membership of the required
     * faction directly. For the other modes, membership of the required faction passes, "ally"
     * also accepts membership of an allied faction, and "nonrival" fails on the first rival found.
     * If the loop ends without a result, nonrival and none pass and ally fails, so "none" never
     * refuses anyone.
     */
    private static boolean factionRequirementOk(MinecraftServer server, RpProfile profile, AccessZone zone) {
        FactionManager.Faction required = FactionManager.get(server, zone.requiredFactionId);
        if (required == null) {
            return true;
        }
        List<FactionManager.Faction> memberships = FactionManager.memberships(server, profile.getPlayerCode());
        String mode = normalizeFactionMode(zone.requiredFactionMode);
        if ("member".equals(mode)) {
            return required.hasMember(profile.getPlayerCode());
        }
        for (FactionManager.Faction faction : memberships) {
            if (faction.id == required.id) {
                return true;
            }
            if ("ally".equals(mode) && faction.hasAlliance(required.id)) {
                return true;
            }
            // Order matters here, because a membership listed before a rival faction can already
            // have returned true.
            if ("nonrival".equals(mode) && faction.hasRivalry(required.id)) {
                return false;
            }
        }
        return "nonrival".equals(mode) || "none".equals(mode);
    }

    private static String normalizeFactionMode(String mode) {
        // Only trims and lower-cases, with no accent stripping, so the accented spelling needs its
        // own case. Blank or unknown text becomes "none".
        String clean = mode == null ? "" : mode.trim().toLowerCase(java.util.Locale.ROOT);
        return switch (clean) {
            case "member", "membre" -> "member";
            case "ally", "allie", "alli\u00E9" -> "ally";
            case "nonrival", "non-rival", "neutre" -> "nonrival";
            default -> "none";
        };
    }

    /**
     * Returns the live element of the given data, not a copy, so update edits it in place.
     */
    private static AccessZone find(AccessZoneData data, int id) {
        for (AccessZone zone : data.zones) {
            if (zone.id == id) {
                return zone;
            }
        }
        return null;
    }

    /**
     * normalize runs after the mutation so a setter cannot store values out of range. Returns null
     * if the id is missing or the save fails.
     */
    private static AccessZone update(MinecraftServer server, int id, Consumer<AccessZone> mutation) {
        AccessZoneData data = load(server).copy();
        AccessZone zone = find(data, id);
        if (zone == null) {
            return null;
        }
        mutation.accept(zone);
        zone.normalize();
        return save(server, data) ? zone.copy() : null;
    }

    private static AccessZoneData load(MinecraftServer server) {
        // Supplies an empty AccessZoneData as the default and normalize as the step run on loaded
        // data.
        return SafeJsonStorage.load(getFile(server), GSON, AccessZoneData.class, AccessZoneData::new, AccessZoneData::normalize, "access-zones.json");
    }

    private static boolean save(MinecraftServer server, AccessZoneData data) {
        java.nio.file.Path file = getFile(server);
        if (SafeJsonStorage.save(file, GSON, data, "access-zones.json")) {
            return true;
        }
        // A failed save calls invalidate on the file before reporting false.
        SafeJsonStorage.invalidate(file);
        return false;
    }

    private static java.nio.file.Path getFile(MinecraftServer server) {
        // The file is renrenix-rp/access-zones.json under the server directory for
        // class_5218.field_24188.
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("access-zones.json");
    }

    /**
     * Trims the value, uses the fallback when it is blank and cuts the result to maxLength. For
     * example, "  Port  " with a limit of 48 gives "Port".
     */
    private static String clean(String value, int maxLength, String fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) {
            clean = fallback;
        }
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    private static String pos(double x, double y, double z) {
        // Prints each coordinate rounded to a whole number.
        return String.format(Locale.ROOT, "%.0f %.0f %.0f", x, y, z);
    }

    /**
     * The root object written to JSON.
     */
    private static class AccessZoneData {
        private List<AccessZone> zones = new ArrayList<>();

        private int nextId() {
            // Returns the highest id plus one, or 1 when there are no zones. Deleting the top zone
            // lets its id be used again: with ids 1 and 4, deleting 4 makes the next id 2.
            return zones.stream().mapToInt(zone -> zone.id).max().orElse(0) + 1;
        }

        private void normalize() {
            // Covers a missing list in the file, drops null entries and normalizes each zone.
            if (zones == null) {
                zones = new ArrayList<>();
            }
            zones.removeIf(Objects::isNull);
            for (AccessZone zone : zones) {
                zone.normalize();
            }
        }

        private AccessZoneData copy() {
            AccessZoneData copy = new AccessZoneData();
            for (AccessZone zone : zones) {
                if (zone != null) {
                    copy.zones.add(zone.copy());
                }
            }
            return copy;
        }
    }

    /**
     * Gson maps the public fields to JSON, and the initializers supply defaults for keys that are
     * absent.
     */
    public static class AccessZone {
        public int id;
        public String name = "Zone d'Acc\u00E8s";
        public String world = "minecraft:overworld";
        public double x1 = 0.0;
        public double y1 = 64.0;
        public double z1 = 0.0;
        public double x2 = 0.0;
        public double y2 = 64.0;
        public double z2 = 0.0;
        public String minRank = "G";
        public int minReputation = 0;
        public String requiredPermit = "";
        public String requiredMastery = "";
        public int minDungeonCompletions = 0;
        public boolean blockCriminalRecord = false;
        public int requiredFactionId = 0;
        public String requiredFactionMode = "none";
        public String mode = AccessZoneMode.STRICT.storageId();
        public String createdAt = "";

        /**
         * Leaves the coordinates unchanged. A world id that does not parse falls back to the
         * overworld, and an unknown mode is stored as strict.
         */
        private void normalize() {
            name = clean(name, 48, "Zone d'Acc\u00E8s");
            if (world == null || class_2960.method_12829(world) == null) {
                world = "minecraft:overworld";
            }
            minRank = GuildRank.normalize(minRank);
            minReputation = Math.max(-100, Math.min(100, minReputation));
            requiredPermit = clean(requiredPermit, 48, "");
            requiredMastery = clean(requiredMastery, 48, "");
            minDungeonCompletions = Math.max(0, minDungeonCompletions);
            requiredFactionId = Math.max(0, requiredFactionId);
            requiredFactionMode = normalizeFactionMode(requiredFactionMode);
            mode = AccessZoneMode.fromStored(mode).storageId();
            if (createdAt == null) {
                createdAt = "";
            }
        }

        public AccessZoneMode accessMode() {
            return AccessZoneMode.fromStored(mode);
        }

        private boolean contains(class_3222 player) {
            return contains(player.method_19538());
        }

        /**
         * The bounds are inclusive on all three axes, including the upper edges already widened by
         * create.
         */
        private boolean contains(class_243 pos) {
            return pos.field_1352 >= x1 && pos.field_1352 <= x2
                    && pos.field_1351 >= y1 && pos.field_1351 <= y2
                    && pos.field_1350 >= z1 && pos.field_1350 <= z2;
        }

        /**
         * The line shown to staff, with optional requirements included only when they are set.
         */
        public String format() {
            return "#" + id + " - " + name
                    + " - Mode " + accessMode().displayName()
                    + " - Rang " + minRank
                    + " - R\u00E9putation " + minReputation
                    + (requiredPermit.isBlank() ? "" : " - Permis " + requiredPermit)
                    + (requiredMastery.isBlank() ? "" : " - Ma\u00EEtrise " + requiredMastery)
                    + (minDungeonCompletions <= 0 ? "" : " - Donjons " + minDungeonCompletions)
                    + (blockCriminalRecord ? " - Casier vierge requis" : "")
                    + (requiredFactionId <= 0 ? "" : " - Guilde #" + requiredFactionId + " " + requiredFactionMode)
                    + " - " + world
                    + " " + pos(x1, y1, z1) + " -> " + pos(x2, y2, z2);
        }

        /**
         * A field-by-field copy whose String fields are immutable, so any new field must be added
         * here as well.
         */
        private AccessZone copy() {
            AccessZone copy = new AccessZone();
            copy.id = id;
            copy.name = name;
            copy.world = world;
            copy.x1 = x1;
            copy.y1 = y1;
            copy.z1 = z1;
            copy.x2 = x2;
            copy.y2 = y2;
            copy.z2 = z2;
            copy.minRank = minRank;
            copy.minReputation = minReputation;
            copy.requiredPermit = requiredPermit;
            copy.requiredMastery = requiredMastery;
            copy.minDungeonCompletions = minDungeonCompletions;
            copy.blockCriminalRecord = blockCriminalRecord;
            copy.requiredFactionId = requiredFactionId;
            copy.requiredFactionMode = requiredFactionMode;
            copy.mode = mode;
            copy.createdAt = createdAt;
            return copy;
        }
    }

    /**
     * A record, so keys with the same player, zone and mode are equal and share one throttle
     * entry.
     */
    private record RuntimeKey(UUID playerId, int zoneId, AccessZoneMode mode) {
    }
}
