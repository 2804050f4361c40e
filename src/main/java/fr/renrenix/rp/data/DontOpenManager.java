/*
 * Keeps a persistent set of protected positions, stored as "world|x|y|z" strings in a JSON file in
 * the server's directories, and answers whether a position counts as protected. Entries are owned
 * either by numbered rules (single points or box selections) or by a legacy set carried over from
 * older schema versions, and the flat positions set is kept as the union of the two. Every public
 * call goes through load, which returns one cached DontOpenData per server instance and sanitizes
 * it again. Each mutation ends with rebuildPositions and then save. isProtected also consults
 * neighbouring entries for door-like and class_2281 blocks.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.utils.OpenableBlockSupport;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1263;
import net.minecraft.class_1937;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2745;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class DontOpenManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Files written with a lower version are migrated in sanitize, where all of their stored
     * positions become legacy entries.
     */
    private static final int SCHEMA_VERSION = 2;

    /**
     * Cache is matched by server identity, not by equality; clearRuntime resets both fields.
     */
    private static MinecraftServer cachedServer;
    private static DontOpenData cachedData;

    private DontOpenManager() {
    }

    /**
     * Drops the cache, so the next call reads dont-open.json from disk again.
     */
    public static void clearRuntime() {
        cachedServer = null;
        cachedData = null;
    }

    /**
     * Protects one position by adding a new point rule with the next id. Returns false without
     * saving when the key is already protected, whether by a rule or as a legacy entry.
     */
    public static boolean add(MinecraftServer server, class_3218 world, class_2338 pos) {
        DontOpenData data = load(server);
        String member = key(world, pos);

        if (data.positions.contains(member)) {
            return false;
        }

        ProtectionRule rule = ProtectionRule.point(data.nextRuleId(), world, pos, member);
        data.rules.add(rule);
        rebuildPositions(data);
        save(server, data);
        return true;
    }

    /**
     * Unprotects one position by stripping it from the legacy set and from every rule that holds
     * it. Rules left with no members are deleted, while a selection rule that still has members
     * keeps its original bounds. Returns false when the position was not protected.
     */
    public static boolean remove(MinecraftServer server, class_3218 world, class_2338 pos) {
        DontOpenData data = load(server);
        String member = key(world, pos);

        if (!data.positions.contains(member)) {
            return false;
        }

        data.legacyPositions.remove(member);
        for (ProtectionRule rule : data.rules) {
            rule.members.remove(member);
        }
        data.rules.removeIf(rule -> rule.members.isEmpty());
        rebuildPositions(data);
        save(server, data);
        return true;
    }

    /**
     * Protects every selectable position inside the box spanned by the two corners. In the result,
     * scanned counts every position visited, candidates the selectable ones, changed those not
     * protected before, and adopted those that were legacy entries and are now owned by a rule.
     * For corners (0,0,0) and (1,1,1), scanned is 8.
     */
    public static SelectionUpdate addSelection(
            MinecraftServer server,
            class_3218 world,
            class_2338 first,
            class_2338 second
    ) {
        DontOpenData data = load(server);

        // Corners are ordered per axis so that the box, and the rule bounds stored from it, don't
        // depend on which corner was picked first.
        class_2338 min = min(first, second);
        class_2338 max = max(first, second);

        int scanned = 0;
        int candidates = 0;
        int changed = 0;
        int adopted = 0;
        Set<String> members = new LinkedHashSet<>();

        for (class_2338 currentPos : class_2338.method_10097(min, max)) {
            scanned++;
            class_2338 pos = currentPos.method_10062();

            // Keeps door-like blocks and positions whose method_8321 result is a class_1263.
            if (!isSelectableOpenable(world, pos)) {
                continue;
            }

            candidates++;
            String member = key(world, pos);
            members.add(member);
            // A position already owned by another rule counts as neither changed nor adopted; it
            // simply becomes a member of this selection as well.
            if (!data.positions.contains(member)) {
                changed++;
            } else if (data.legacyPositions.remove(member)) {
                adopted++;
            }
        }

        // A ruleId of 0 in the result means no rule was created or updated.
        int ruleId = 0;
        if (!members.isEmpty()) {
            // A selection rule with the same world, bounds and exact member set is reused instead
            // of being duplicated. Its members are already protected, so only adoptions can make
            // the counters non-zero in that case.
            ProtectionRule existingRule = data.rules.stream()
                    .filter(rule -> rule.matchesSelection(world, min, max, members))
                    .findFirst()
                    .orElse(null);

            // With no matching rule, a new selection rule is added even when every member was
            // already protected, so overlapping rules can coexist.
            if (existingRule == null) {
                ProtectionRule rule = ProtectionRule.selection(
                        data.nextRuleId(),
                        world,
                        min,
                        max,
                        members
                );
                ruleId = rule.id;
                data.rules.add(rule);
            } else if (changed > 0 || adopted > 0) {
                ruleId = existingRule.id;
            }

            rebuildPositions(data);
            // Repeating an identical selection with no adoptions writes nothing.
            if (changed > 0 || adopted > 0 || existingRule == null) {
                save(server, data);
            }
        }

        return new SelectionUpdate(scanned, candidates, changed, adopted, ruleId);
    }

    /**
     * Unprotects every entry of this world whose coordinates fall inside the box, whatever block
     * is there now, taking it out of both the legacy set and the rule members. Entries that fail
     * to parse are left in place because inside rejects null. Rules keep their stored bounds even
     * when only some of their members go.
     */
    public static SelectionUpdate removeSelection(
            MinecraftServer server,
            class_3218 world,
            class_2338 first,
            class_2338 second
    ) {
        DontOpenData data = load(server);
        class_2338 min = min(first, second);
        class_2338 max = max(first, second);
        String worldId = world.method_27983().method_29177().toString();
        int before = data.positions.size();

        data.legacyPositions.removeIf(raw -> {
            ProtectedPoint point = parse(raw);
            return inside(point, worldId, min, max);
        });
        for (ProtectionRule rule : data.rules) {
            rule.members.removeIf(raw -> inside(parse(raw), worldId, min, max));
        }
        data.rules.removeIf(rule -> rule.members.isEmpty());
        rebuildPositions(data);

        // Measured on the union, so an entry held by two rules counts once.
        int changed = before - data.positions.size();

        if (changed > 0) {
            save(server, data);
        }

        // In this result, scanned holds the box volume, and candidates and changed both hold the
        // removed count; adopted and ruleId are 0.
        return new SelectionUpdate(volume(min, max), changed, changed, 0, 0);
    }

    /**
     * Non-server worlds are not protected. A position counts when it is listed itself, when it is
     * door-like and a vertical neighbour is listed, or when it is a paired class_2281 block whose
     * method_9758 neighbour is listed. Each check calls load, so the cached data is sanitized on
     * every check.
     */
    public static boolean isProtected(MinecraftServer server, class_1937 world, class_2338 pos) {
        if (!(world instanceof class_3218 serverWorld)) {
            return false;
        }

        return contains(server, serverWorld, pos)
                || isProtectedDoor(server, serverWorld, pos)
                || isProtectedChest(server, serverWorld, pos)
                || isProtectedOpenableNeighbor(server, serverWorld, pos);
    }

    /**
     * Parses every protected entry back into a point and sorts by world id, then x, y and z;
     * malformed keys are dropped without notice.
     */
    public static List<ProtectedPoint> list(MinecraftServer server) {
        return load(server).positions.stream()
                .map(DontOpenManager::parse)
                .filter(p -> p != null)
                .sorted(Comparator
                        .comparing(ProtectedPoint::world)
                        .thenComparingInt(ProtectedPoint::x)
                        .thenComparingInt(ProtectedPoint::y)
                        .thenComparingInt(ProtectedPoint::z))
                .toList();
    }

    /**
     * Rules come first in id order, followed by one synthetic view per world that summarizes that
     * world's legacy entries. Sorting happens before grouping, so the LinkedHashMap holds worlds
     * in ascending id order and each list is already sorted by coordinates.
     */
    public static RuleSummary ruleSummary(MinecraftServer server) {
        DontOpenData data = load(server);
        List<ProtectionRuleView> views = new ArrayList<>();

        data.rules.stream()
                .sorted(Comparator.comparingInt(rule -> rule.id))
                .map(DontOpenManager::view)
                .forEach(views::add);

        Map<String, List<ProtectedPoint>> legacyByWorld = new LinkedHashMap<>();
        data.legacyPositions.stream()
                .map(DontOpenManager::parse)
                .filter(point -> point != null)
                .sorted(Comparator
                        .comparing(ProtectedPoint::world)
                        .thenComparingInt(ProtectedPoint::x)
                        .thenComparingInt(ProtectedPoint::y)
                        .thenComparingInt(ProtectedPoint::z))
                .forEach(point -> legacyByWorld
                        .computeIfAbsent(point.world(), ignored -> new ArrayList<>())
                        .add(point));
        for (Map.Entry<String, List<ProtectedPoint>> entry : legacyByWorld.entrySet()) {
            views.add(ProtectionRuleView.legacy(entry.getKey(), entry.getValue()));
        }

        return new RuleSummary(
                List.copyOf(views),
                data.rules.size(),
                data.legacyPositions.size(),
                data.positions.size()
        );
    }

    /**
     * Deletes the rule with that id and returns its view as captured before removal, or null when
     * no rule has that id. Its members stay protected only if a legacy entry or another rule also
     * holds them.
     */
    public static ProtectionRuleView removeRule(MinecraftServer server, int ruleId) {
        DontOpenData data = load(server);
        ProtectionRule rule = data.rules.stream()
                .filter(candidate -> candidate.id == ruleId)
                .findFirst()
                .orElse(null);

        if (rule == null) {
            return null;
        }

        ProtectionRuleView removed = view(rule);
        data.rules.remove(rule);
        rebuildPositions(data);
        save(server, data);
        return removed;
    }

    /**
     * Space-separated display form; key joins the same components with "|" for storage.
     */
    public static String format(class_3218 world, class_2338 pos) {
        return world.method_27983().method_29177() + " " + pos.method_10263() + " " + pos.method_10264() + " "
                + pos.method_10260();
    }

    /**
     * Resolves a world from its id string, returning null when method_12829 yields null.
     */
    public static class_3218 getWorld(MinecraftServer server, String worldId) {
        class_2960 id = class_2960.method_12829(worldId);

        if (id == null) {
            return null;
        }

        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, id);
        return server.method_3847(key);
    }

    /**
     * For door-like blocks, also accepts a listing at the neighbouring positions from method_10084
     * and method_10074, so listing one half covers the other.
     */
    private static boolean isProtectedDoor(MinecraftServer server, class_3218 world, class_2338 pos) {
        if (!OpenableBlockSupport.isDoorLike(world.method_8320(pos))) {
            return false;
        }

        return contains(server, world, pos.method_10084())
                || contains(server, world, pos.method_10074());
    }

    /**
     * Applies only to class_2281 blocks whose field_10770 property is not field_12569. Of the
     * directions in class_2350.class_2353.field_11062, only the one equal to
     * class_2281.method_9758(state) is checked for a listed neighbour.
     */
    private static boolean isProtectedChest(MinecraftServer server, class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        if (!(state.method_26204() instanceof class_2281)
                || state.method_11654(class_2281.field_10770) == class_2745.field_12569) {
            return false;
        }

        for (class_2350 direction : class_2350.class_2353.field_11062) {
            if (direction == class_2281.method_9758(state) && contains(server, world, pos.method_10093(direction))) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when the block at pos is door-like and pos itself is listed.
     */
    private static boolean isProtectedOpenableNeighbor(MinecraftServer server, class_3218 world, class_2338 pos) {
        if (!OpenableBlockSupport.isDoorLike(world.method_8320(pos))) {
            return false;
        }

        return contains(server, world, pos);
    }

    /**
     * Goes through load on each call, including its sanitize pass.
     */
    private static boolean contains(MinecraftServer server, class_3218 world, class_2338 pos) {
        return load(server).positions.contains(key(world, pos));
    }

    private static boolean isSelectableOpenable(class_3218 world, class_2338 pos) {
        return OpenableBlockSupport.isDoorLike(world.method_8320(pos))
                || world.method_8321(pos) instanceof class_1263;
    }

    /**
     * Per-axis minimum of the two corners; for example, (5,1,-2) and (3,4,0) give (3,1,-2).
     */
    private static class_2338 min(class_2338 first, class_2338 second) {
        return new class_2338(
                Math.min(first.method_10263(), second.method_10263()),
                Math.min(first.method_10264(), second.method_10264()),
                Math.min(first.method_10260(), second.method_10260())
        );
    }

    /**
     * Per-axis maximum; the same corners (5,1,-2) and (3,4,0) give (5,4,0).
     */
    private static class_2338 max(class_2338 first, class_2338 second) {
        return new class_2338(
                Math.max(first.method_10263(), second.method_10263()),
                Math.max(first.method_10264(), second.method_10264()),
                Math.max(first.method_10260(), second.method_10260())
        );
    }

    /**
     * Multiplied in long and capped at Integer.MAX_VALUE; for example, (0,0,0) to (9,9,9) gives
     * 1000.
     */
    private static int volume(class_2338 min, class_2338 max) {
        long volume = (long) (max.method_10263() - min.method_10263() + 1)
                * (max.method_10264() - min.method_10264() + 1)
                * (max.method_10260() - min.method_10260() + 1);
        return (int) Math.min(Integer.MAX_VALUE, volume);
    }

    /**
     * Returns false for a null point, so unparseable entries are not matched.
     */
    private static boolean inside(ProtectedPoint point, String worldId, class_2338 min, class_2338 max) {
        return point != null
                && worldId.equals(point.world())
                && point.x() >= min.method_10263()
                && point.x() <= max.method_10263()
                && point.y() >= min.method_10264()
                && point.y() <= max.method_10264()
                && point.z() >= min.method_10260()
                && point.z() <= max.method_10260();
    }

    /**
     * Storage key of world id and the three coordinates joined by "|", for example
     * "minecraft:overworld|10|64|-3"; parse splits it back apart.
     */
    private static String key(class_3218 world, class_2338 pos) {
        return world.method_27983().method_29177() + "|" + pos.method_10263() + "|" + pos.method_10264() + "|"
                + pos.method_10260();
    }

    /**
     * Builds the same key format from a parsed point.
     */
    private static String key(ProtectedPoint point) {
        return point.world() + "|" + point.x() + "|" + point.y() + "|" + point.z();
    }

    /**
     * Rule views report the member count rather than the box volume, and their legacy flag is
     * false.
     */
    private static ProtectionRuleView view(ProtectionRule rule) {
        return new ProtectionRuleView(
                rule.id,
                rule.type,
                rule.world,
                new class_2338(rule.minX, rule.minY, rule.minZ),
                new class_2338(rule.maxX, rule.maxY, rule.maxZ),
                rule.members.size(),
                false
        );
    }

    /**
     * Returns null for null input, for a split that does not give exactly four parts, or for a
     * coordinate that is not an integer.
     */
    private static ProtectedPoint parse(String raw) {
        if (raw == null) {
            return null;
        }

        String[] parts = raw.split("\\|");
        if (parts.length != 4) {
            return null;
        }

        try {
            return new ProtectedPoint(
                    parts[0],
                    Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3])
            );
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A cache hit needs the same server instance, and the cached object is sanitized again on each
     * hit. On a miss, the file is read through SafeJsonStorage.load with DontOpenData::new as the
     * fallback and sanitize applied, and any migration or id repair that sanitize flags is written
     * back at once.
     */
    private static DontOpenData load(MinecraftServer server) {
        if (cachedServer == server && cachedData != null) {
            sanitize(cachedData);
            return cachedData;
        }

        DontOpenData data = SafeJsonStorage.load(
                getFile(server),
                GSON,
                DontOpenData.class,
                DontOpenData::new,
                DontOpenManager::sanitize,
                "dont-open.json"
        );
        cachedServer = server;
        cachedData = data;

        if (data.migrationPending) {
            // Cleared before saving. The flag is transient, so it is not written to the file.
            data.migrationPending = false;
            save(server, data);
        }
        return data;
    }

    /**
     * Sanitizes before writing so the file holds repaired ids and the rebuilt union, then makes
     * this object the cache.
     */
    private static void save(MinecraftServer server, DontOpenData data) {
        sanitize(data);
        SafeJsonStorage.save(getFile(server), GSON, data, "dont-open.json");

        cachedServer = server;
        cachedData = data;
    }

    /**
     * Normalizes data read from JSON or held in the cache. A second run over already-sanitized
     * data changes nothing, which is what makes the repeated calls from load harmless.
     */
    private static void sanitize(DontOpenData data) {
        // Sets are copied into LinkedHashSet so that insertion order is kept, whatever Set type
        // was deserialized.
        if (data.positions == null) {
            data.positions = new LinkedHashSet<>();
        } else {
            data.positions = new LinkedHashSet<>(data.positions);
        }
        if (data.legacyPositions == null) {
            data.legacyPositions = new LinkedHashSet<>();
        } else {
            data.legacyPositions = new LinkedHashSet<>(data.legacyPositions);
        }
        if (data.rules == null) {
            data.rules = new ArrayList<>();
        }

        // Positions saved by older schemas are kept as legacy entries.
        if (data.schemaVersion < SCHEMA_VERSION) {
            data.legacyPositions.addAll(data.positions);
            data.schemaVersion = SCHEMA_VERSION;
            data.migrationPending = true;
        }

        Set<Integer> usedIds = new LinkedHashSet<>();
        // Ids are repaired against the largest positive id. For example, rules with ids 3, 3 and 0
        // end up as 3, 4 and 5 in list order.
        int nextId = data.rules.stream()
                .filter(rule -> rule != null)
                .mapToInt(rule -> Math.max(0, rule.id))
                .max()
                .orElse(0) + 1;

        List<ProtectionRule> validRules = new ArrayList<>();
        for (ProtectionRule rule : data.rules) {
            if (rule == null) {
                continue;
            }

            rule.normalize();
            if (rule.id <= 0 || !usedIds.add(rule.id)) {
                rule.id = nextId++;
                usedIds.add(rule.id);
                data.migrationPending = true;
            }
            // Memberless rules are dropped only after id repair, and nextRuleId may later reuse
            // the ids they held.
            if (!rule.members.isEmpty()) {
                validRules.add(rule);
            }
        }
        data.rules = validRules;

        // Any stored position that no rule owns moves to the legacy set, so stray entries stay
        // protected instead of vanishing in the rebuild.
        Set<String> ownedByRules = new LinkedHashSet<>();
        for (ProtectionRule rule : data.rules) {
            ownedByRules.addAll(rule.members);
        }
        for (String historicalPoint : data.positions) {
            if (!ownedByRules.contains(historicalPoint) && data.legacyPositions.add(historicalPoint)) {
                data.migrationPending = true;
            }
        }

        rebuildPositions(data);
    }

    /**
     * The one place where positions is derived: legacy entries come first, then rule members in
     * list order, with duplicates collapsed.
     */
    private static void rebuildPositions(DontOpenData data) {
        LinkedHashSet<String> rebuilt = new LinkedHashSet<>(data.legacyPositions);
        for (ProtectionRule rule : data.rules) {
            rebuilt.addAll(rule.members);
        }
        data.positions = rebuilt;
    }

    /**
     * Path is renrenix-rp/dont-open.json under the directory returned by
     * method_27050(class_5218.field_24188).
     */
    private static Path getFile(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("dont-open.json");
    }

    /**
     * Gson-serialized state. positions is written too; on load, any of its entries beyond the
     * rules' members become legacy entries before the set is rebuilt.
     */
    private static class DontOpenData {
        /**
         * Left at 0 when the file lacks the field, which triggers migration.
         */
        private int schemaVersion;
        private Set<String> positions = new LinkedHashSet<>();
        private Set<String> legacyPositions = new LinkedHashSet<>();
        private List<ProtectionRule> rules = new ArrayList<>();
        private transient boolean migrationPending;

        /**
         * Largest id plus one, or 1 when there are no rules.
         */
        private int nextRuleId() {
            return rules.stream()
                    .mapToInt(rule -> rule.id)
                    .max()
                    .orElse(0) + 1;
        }
    }

    /**
     * A stored protection. Its bounds record the box it was created from, while members lists the
     * keys it actually protects.
     */
    private static final class ProtectionRule {
        private int id;
        private String type = "point";
        private String world = "minecraft:overworld";
        private int minX;
        private int minY;
        private int minZ;
        private int maxX;
        private int maxY;
        private int maxZ;
        private Set<String> members = new LinkedHashSet<>();

        /**
         * A point rule is a one-member selection whose two corners are equal and whose type is
         * "point".
         */
        private static ProtectionRule point(int id, class_3218 world, class_2338 pos, String member) {
            return selection(id, world, pos, pos, Set.of(member), "point");
        }

        private static ProtectionRule selection(
                int id,
                class_3218 world,
                class_2338 min,
                class_2338 max,
                Set<String> members
        ) {
            return selection(id, world, min, max, members, "selection");
        }

        private static ProtectionRule selection(
                int id,
                class_3218 world,
                class_2338 min,
                class_2338 max,
                Set<String> members,
                String type
        ) {
            ProtectionRule rule = new ProtectionRule();
            rule.id = id;
            rule.type = type;
            rule.world = world.method_27983().method_29177().toString();
            rule.minX = min.method_10263();
            rule.minY = min.method_10264();
            rule.minZ = min.method_10260();
            rule.maxX = max.method_10263();
            rule.maxY = max.method_10264();
            rule.maxZ = max.method_10260();
            rule.members = new LinkedHashSet<>(members);
            return rule;
        }

        /**
         * Repairs a deserialized rule. Any type other than "selection" becomes "point", a null or
         * blank world becomes the overworld id, and each min/max pair is reordered so that min <=
         * max.
         */
        private void normalize() {
            type = "selection".equals(type) ? "selection" : "point";
            world = world == null || world.isBlank() ? "minecraft:overworld" : world;
            members = members == null ? new LinkedHashSet<>() : new LinkedHashSet<>(members);

            int lowX = Math.min(minX, maxX);
            int lowY = Math.min(minY, maxY);
            int lowZ = Math.min(minZ, maxZ);
            int highX = Math.max(minX, maxX);
            int highY = Math.max(minY, maxY);
            int highZ = Math.max(minZ, maxZ);
            minX = lowX;
            minY = lowY;
            minZ = lowZ;
            maxX = highX;
            maxY = highY;
            maxZ = highZ;
        }

        /**
         * Requires an exact match on type "selection", world id, all six bounds and the member
         * set, so point rules don't match.
         */
        private boolean matchesSelection(class_3218 candidateWorld, class_2338 min, class_2338 max, Set<String> candidateMembers) {
            return "selection".equals(type)
                    && world.equals(candidateWorld.method_27983().method_29177().toString())
                    && minX == min.method_10263()
                    && minY == min.method_10264()
                    && minZ == min.method_10260()
                    && maxX == max.method_10263()
                    && maxY == max.method_10264()
                    && maxZ == max.method_10260()
                    && members.equals(candidateMembers);
        }
    }

    public record ProtectedPoint(
            String world,
            int x,
            int y,
            int z
    ) {
        public class_2338 pos() {
            return new class_2338(x, y, z);
        }

        public String format() {
            return world + " " + x + " " + y + " " + z;
        }
    }

    public record ProtectionRuleView(
            int id,
            String type,
            String world,
            class_2338 min,
            class_2338 max,
            int protectedBlocks,
            boolean legacy
    ) {
        /**
         * Synthetic view over one world's legacy points, with id 0 and type "heritage". Bounds are
         * the per-axis extremes, so (1,5,2) and (4,3,9) give (1,3,2) -> (4,5,9).
         */
        private static ProtectionRuleView legacy(String world, List<ProtectedPoint> points) {
            int minX = points.stream().mapToInt(ProtectedPoint::x).min().orElse(0);
            int minY = points.stream().mapToInt(ProtectedPoint::y).min().orElse(0);
            int minZ = points.stream().mapToInt(ProtectedPoint::z).min().orElse(0);
            int maxX = points.stream().mapToInt(ProtectedPoint::x).max().orElse(0);
            int maxY = points.stream().mapToInt(ProtectedPoint::y).max().orElse(0);
            int maxZ = points.stream().mapToInt(ProtectedPoint::z).max().orElse(0);
            return new ProtectionRuleView(
                    0,
                    "heritage",
                    world,
                    new class_2338(minX, minY, minZ),
                    new class_2338(maxX, maxY, maxZ),
                    points.size(),
                    true
            );
        }

        /**
         * Prints a single coordinate when the bounds coincide and "min -> max" otherwise, for
         * example "minecraft:overworld | 1 2 3 | 1 bloc(s)".
         */
        public String format() {
            String bounds = min.equals(max)
                    ? min.method_10263() + " " + min.method_10264() + " " + min.method_10260()
                    : min.method_10263() + " " + min.method_10264() + " " + min.method_10260()
                    + " -> " + max.method_10263() + " " + max.method_10264() + " " + max.method_10260();
            return world + " | " + bounds + " | " + protectedBlocks + " bloc(s)";
        }
    }

    /**
     * persistedRules counts rules, legacyBlocks counts legacy entries and protectedBlocks counts
     * the union, so an entry held by both is counted once there.
     */
    public record RuleSummary(
            List<ProtectionRuleView> rules,
            int persistedRules,
            int legacyBlocks,
            int protectedBlocks
    ) {
    }

    public record SelectionUpdate(
            int scanned,
            int candidates,
            int changed,
            int adopted,
            int ruleId
    ) {
    }
}
