/*
 * Keeps regenerative mines in static state shared by every method under the class lock: the server
 * whose files are loaded, the zone list, the node map keyed by dimension and packed position, and
 * a flag for the claim journal. register hooks the block-break events and the server tick. A node
 * break runs through beginBreak, which writes the claim to the journal and marks the node CLAIMED,
 * then finishBreak, which lays stone, saves the states and empties the journal. regenerateDue
 * regrows due nodes on the tick. Staff commands edit zones or nodes, save at once and put the old
 * values back when a save fails. Public entry points call ready, which loads files and replays the
 * journal whenever no state is held or another server is passed.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.utils.LoadedChunkAccess;
import fr.renrenix.rp.utils.SafeJsonStorage;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Regenerative mines. A zone is a box of one dimension holding registered nodes: ore blocks that
 * survival players may break with the zone's tool. A broken node turns to stone, is EXHAUSTED, and
 * grows back after a random delay between the zone's bounds as an ore drawn by weight. A volume is
 * a zone that the staff fills itself: stone with ore quotas given in percent.
 *
 * <p>Zones are a staff-edited JSON file, node states another. Every break is first appended to the
 * claim journal (MineClaimJournalCodec) and forced to disk, so a crash between the break and the
 * state save can never give the ore back: claims are replayed on load. Once the journal cannot be
 * written or read, every node break is refused.</p>
 */
public final class RegenerativeMiningManager {
    /**
     * Given to every new zone, and put back by ZonesData.normalize when a stored tag is null or
     * does not parse as an identifier.
     */
    static final String DEFAULT_TOOL_TAG = "minecraft:pickaxes";
    /**
     * Laid where a node's ore was broken, and on every cell of a volume that receives no ore.
     */
    static final String EXHAUSTED_BLOCK = "minecraft:stone";
    /**
     * Checked against the name before newZone trims it, so surrounding spaces count toward the 48.
     */
    static final int MAX_NAME_LENGTH = 48;
    /**
     * regenerateDue runs on ticks whose counter is a multiple of 20, so timers are checked about
     * once a second at the normal tick rate, not on every tick.
     */
    private static final int TICK_INTERVAL = 20;
    /**
     * Serializes both JSON files, each journal payload and the zone snapshot that mutateZone
     * restores from.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * saveZones and saveState build their paths from this field, so both need it set; ready
     * reloads everything when a call passes a different server.
     */
    private static MinecraftServer server;
    /**
     * Null before initialize and after clear; the event handlers test for null instead of calling
     * ready, so they never load files themselves.
     */
    private static ZonesData zones;
    private static StateData state;
    /**
     * Set true at the start of each replay, false when a claim cannot be appended, when the
     * journal cannot be decoded or compacted on load, and on clear. While false,
     * canBeginAuthorizedHarvest refuses every node.
     */
    private static boolean journalHealthy;
    /**
     * Keeps a second register call from adding the listeners twice.
     */
    private static boolean registered;

    private RegenerativeMiningManager() {
    }

    /**
     * ACTIVE holds its ore; CLAIMED lasts from a journaled claim in beginBreak to finishBreak;
     * EXHAUSTED is stone waiting for regenerateAt. A stored CLAIMED is read back as ACTIVE by
     * StateData.normalize, and replay then exhausts it if its claim is in the journal.
     */
    public enum NodeStatus { ACTIVE, CLAIMED, EXHAUSTED }

    /**
     * zoneId is 0 on every error; zone ids start at 1 and normalize drops ids below 1, so 0 never
     * names a zone.
     */
    public record MutationResult(boolean success, String message, int zoneId) {
        /**
         * Used for accepted changes, carrying the zone the message is about.
         */
        static MutationResult ok(String message, int zoneId) {
            return new MutationResult(true, message, zoneId);
        }

        /**
         * Zone id 0 marks a refusal or a failed save.
         */
        static MutationResult error(String message) {
            return new MutationResult(false, message, 0);
        }
    }

    /**
     * zones and nodes are the counts loaded by this reload, or 0 when loading threw.
     */
    public record ReloadResult(boolean success, String message, int zones, int nodes) {
    }

    /**
     * exhausted counts only EXHAUSTED nodes; CLAIMED ones fall under nodes alone.
     */
    public record Status(int zones, int nodes, int exhausted) {
    }

    /**
     * inspectedBlocks counts only cells in loaded chunks; registeredNodes is 0 when the save
     * fails.
     */
    public record ScanResult(boolean success, String message, int inspectedBlocks, int skippedUnloadedBlocks,
                             int registeredNodes) {
    }

    /** available is false when the block id is unknown to the registry (missing mod). */
    public record OreView(String block, double weight, boolean available, boolean audit) {
    }

    /**
     * minimum and maximum are the per-axis corners stored by newZone, whatever order the staff
     * gave them in.
     */
    public record ZoneView(int id, String name, String dimension, class_2338 minimum, class_2338 maximum,
                           int respawnMinSeconds, int respawnMaxSeconds, boolean enabled, String toolTag,
                           boolean requireCorrectLevel, boolean volume, List<OreView> ores) {
    }

    /**
     * regenerateAtEpochMillis is wall-clock milliseconds, 0 for a node that is not waiting.
     */
    public record NodeView(int zoneId, String dimension, class_2338 position, NodeStatus status, String currentOre,
                           String nextOre, long regenerateAtEpochMillis, String claimPlayer) {
    }

    // ----------------------------------------------------------------- lifecycle

    public static synchronized void register() {
        // The guard and the flag sit in one synchronized method, so two concurrent calls cannot
        // both register.
        if (registered) return;
        registered = true;
        // Returning false cancels the break. Client worlds and non-server players always pass, so
        // node rules are only enforced on the server side.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, blockState, entity) ->
                !(world instanceof class_3218 serverWorld && player instanceof class_3222 miner)
                        || beginBreak(serverWorld, miner, pos));
        // Runs only when the break went through, so finishBreak sees a CLAIMED node only after
        // beginBreak allowed it.
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, blockState, entity) -> {
            if (world instanceof class_3218 serverWorld && player instanceof class_3222 miner) {
                finishBreak(serverWorld, miner, pos);
            }
        });
        // Other servers are ignored, so a tick from a server that is not the loaded one can never
        // regrow nodes from this state. Wall-clock time is passed because regenerateAt is stored
        // as epoch milliseconds.
        ServerTickEvents.END_SERVER_TICK.register(active -> {
            if (active == server && active.method_3780() % TICK_INTERVAL == 0) {
                regenerateDue(active, System.currentTimeMillis());
            }
        });
    }

    /**
     * Zones and states are read before replayJournal, which edits loaded nodes; a missing file
     * yields the defaults supplier's empty data.
     */
    public static synchronized void initialize(MinecraftServer active) {
        server = active;
        zones = SafeJsonStorage.load(zonesConfigPath(active), GSON, ZonesData.class, ZonesData::defaults,
                ZonesData::normalize, "mines/zones.json");
        state = SafeJsonStorage.load(miningStatePath(active), GSON, StateData.class, StateData::new,
                StateData::normalize, "mines/state.json");
        replayJournal(active);
    }

    /** Saves the node states and forgets everything; nothing runs until the next initialize. */
    public static synchronized void clear(MinecraftServer active) {
        // The save must happen before server is nulled, since saveState resolves its path from
        // that field; a different server's call saves nothing.
        if (server == active && state != null) saveState();
        server = null;
        zones = null;
        state = null;
        // With the flag false and state null, breaks of former nodes are no longer checked at all
        // until the next initialize.
        journalHealthy = false;
    }

    /** Reads both files again from disk and replays the journal. */
    public static synchronized ReloadResult reload(MinecraftServer active) {
        // Same order as initialize, but with loadUncached so the files are read again rather than
        // served from SafeJsonStorage.
        try {
            server = active;
            zones = SafeJsonStorage.loadUncached(zonesConfigPath(active), GSON, ZonesData.class, ZonesData::defaults,
                    ZonesData::normalize, "mines/zones.json");
            state = SafeJsonStorage.loadUncached(miningStatePath(active), GSON, StateData.class, StateData::new,
                    StateData::normalize, "mines/state.json");
            replayJournal(active);
        } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.error("Rechargement des mines impossible.", exception);
            return new ReloadResult(false, "rechargement impossible : " + exception.getMessage(), 0, 0);
        }
        // Loading succeeded but the journal did not replay cleanly; counts are still reported so
        // staff can see what was loaded.
        if (!journalHealthy) {
            return new ReloadResult(false, "journal anti-duplication illisible ; casses refusées.",
                    zones.zones.size(), state.nodes.size());
        }
        return new ReloadResult(true, "rechargées", zones.zones.size(), state.nodes.size());
    }

    public static Path zonesConfigPath(MinecraftServer active) {
        return root(active).resolve("zones.json");
    }

    public static Path miningStatePath(MinecraftServer active) {
        return root(active).resolve("state.json");
    }

    public static Path claimJournalPath(MinecraftServer active) {
        return root(active).resolve("claims.journal");
    }

    /**
     * All three files share this folder under the server's save path.
     */
    private static Path root(MinecraftServer active) {
        return active.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("mines");
    }

    /**
     * May load files as a side effect through ready.
     */
    public static synchronized boolean isClaimJournalHealthy(MinecraftServer active) {
        return ready(active) && journalHealthy;
    }

    /**
     * Lazy loader for every public entry point: a null server answers false, an unloaded manager
     * or another server triggers initialize, including a journal replay that can write the state
     * file.
     */
    private static boolean ready(MinecraftServer active) {
        if (active == null) return false;
        if (server != active || zones == null || state == null) initialize(active);
        return zones != null && state != null;
    }

    // ----------------------------------------------------------------- queries

    public static synchronized Status status(MinecraftServer active) {
        if (!ready(active)) return new Status(0, 0, 0);
        // CLAIMED nodes are not counted as exhausted, only nodes already turned to stone.
        int exhausted = (int) state.nodes.values().stream().filter(node -> node.status == NodeStatus.EXHAUSTED).count();
        return new Status(zones.zones.size(), state.nodes.size(), exhausted);
    }

    public static synchronized List<ZoneView> zones(MinecraftServer active) {
        if (!ready(active)) return List.of();
        // Sorted by id, so the list order does not depend on the file order or on zones re-added
        // after a failed delete.
        return zones.zones.stream().sorted(Comparator.comparingInt(zone -> zone.id))
                .map(RegenerativeMiningManager::view).toList();
    }

    public static synchronized Optional<ZoneView> find(MinecraftServer active, int zoneId) {
        if (!ready(active)) return Optional.empty();
        return Optional.ofNullable(zone(zoneId)).map(RegenerativeMiningManager::view);
    }

    /** Every node, or those of one zone; ordered by dimension then position. */
    public static synchronized List<NodeView> nodes(MinecraftServer active, Integer zoneId) {
        if (!ready(active)) return List.of();
        // The sort compares whole keys as text, so within one dimension positions order by the
        // digits of the packed long: a key ending in |-5 comes before |12, which comes before |9.
        return state.nodes.entrySet().stream()
                .filter(entry -> zoneId == null || entry.getValue().zone == zoneId)
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> view(entry.getKey(), entry.getValue()))
                .toList();
    }

    public static synchronized Optional<NodeView> inspect(class_3218 world, class_2338 pos) {
        // Loads the manager if needed; an unknown position gives an empty result rather than an
        // error.
        if (!ready(world.method_8503())) return Optional.empty();
        String key = key(dimension(world), pos);
        Node node = state.nodes.get(key);
        return node == null ? Optional.empty() : Optional.of(view(key, node));
    }

    /** A registered node, whatever its state: breakable by its rules, never pushed or replaced. */
    public static synchronized boolean isProtected(class_1937 world, class_2338 pos) {
        // Answers false while no state is loaded rather than loading it, so this check never reads
        // a file.
        if (world == null || pos == null || world.method_8608() || state == null) return false;
        return state.nodes.containsKey(key(dimension(world), pos));
    }

    /**
     * A survival player may start mining this node: the journal works, the zone is enabled, the
     * node holds its ore, and the held item is in the zone's tool tag (and able to harvest the
     * block when the zone asks for the correct level).
     */
    public static synchronized boolean canBeginAuthorizedHarvest(class_3222 player, class_2338 pos) {
        // ready comes first because loading can change journalHealthy before it is read here.
        if (player == null || pos == null || !ready(player.method_5682()) || !journalHealthy) return false;
        class_3218 world = player.method_51469();
        Node node = state.nodes.get(key(dimension(world), pos));
        Zone zone = node == null ? null : zone(node.zone);
        // ACTIVE and CLAIMED nodes both pass this test; exhausted stone, paused or deleted zones
        // and the wrong game mode fail.
        if (zone == null || !zone.enabled || node.status == NodeStatus.EXHAUSTED
                || player.field_13974.method_14257() != class_1934.field_9215) {
            return false;
        }
        class_2680 blockState = world.method_8320(pos);
        // The world block must still be the recorded ore, so a node whose block was changed by
        // other means cannot be claimed.
        if (!blockId(blockState).equals(node.currentOre)) return false;
        // The zone tag is parsed on each call; a tag that does not parse refuses the harvest.
        class_2960 tag = class_2960.method_12829(zone.toolTag);
        if (tag == null || !player.method_6047().method_31573(class_6862.method_40092(class_7924.field_41197, tag))) {
            return false;
        }
        // Only zones asking for the correct level check that the held item can harvest this exact
        // block state.
        return !zone.requireCorrectLevel || player.method_6047().method_7951(blockState);
    }

    // ----------------------------------------------------------------- breaking

    /** Refuses a node break unless harvest is allowed and its claim reached the journal. */
    private static synchronized boolean beginBreak(class_3218 world, class_3222 player, class_2338 pos) {
        // Blocks that are not nodes, or any block before state is loaded, break as usual.
        if (state == null || !state.nodes.containsKey(key(dimension(world), pos))) return true;
        // Players for whom method_7337 is true break nodes without a claim; the node then stays
        // ACTIVE in state, and harvest is refused until its block matches currentOre again.
        if (player.method_7337()) return true;
        // Re-enters the same class lock, which Java allows for a thread that already holds it.
        if (!canBeginAuthorizedHarvest(player, pos)) return false;
        String key = key(dimension(world), pos);
        Node node = state.nodes.get(key);
        Zone zone = zone(node.zone);
        // Delay and next ore are drawn now and stored in the claim, so a replay after a crash
        // restores the same timer and ore rather than drawing new ones.
        long regenerateAt = System.currentTimeMillis() + delayMillis(zone, ThreadLocalRandom.current().nextDouble());
        String nextOre = chooseOre(availableOres(zone), ThreadLocalRandom.current().nextDouble());
        Claim claim = new Claim(key, node.zone, player.method_7334().getName(), regenerateAt, nextOre);
        // The claim must be on disk before any state changes; if writing fails the break is
        // cancelled and the node is left as it was.
        if (!appendClaim(world.method_8503(), claim)) return false;
        // State is only held in memory here; until finishBreak saves it, the journal frame is the
        // only durable record of this break.
        node.status = NodeStatus.CLAIMED;
        node.claimPlayer = claim.player;
        node.regenerateAt = regenerateAt;
        node.nextOre = nextOre;
        return true;
    }

    /** The ore is gone: stone takes its place until the node grows back. */
    private static synchronized void finishBreak(class_3218 world, class_3222 player, class_2338 pos) {
        if (state == null) return;
        Node node = state.nodes.get(key(dimension(world), pos));
        // Nodes not claimed by beginBreak, such as those broken through the method_7337 bypass,
        // are left untouched.
        if (node == null || node.status != NodeStatus.CLAIMED) return;
        String mined = node.currentOre;
        node.status = NodeStatus.EXHAUSTED;
        // currentOre stays empty while exhausted; regenerate fills it again.
        node.currentOre = "";
        // Fills the cell the break emptied, so the node keeps a block while it waits.
        setBlock(world, pos, EXHAUSTED_BLOCK);
        Zone zone = zone(node.zone);
        // The check uses the ore that was mined, looked up in the zone's current ore list; an ore
        // removed from the zone since is not audited.
        if (zone != null && zone.ores.stream().anyMatch(ore -> ore.audit && ore.block.equals(mined))) {
            StaffAuditLogger.log(world.method_8503(), "monde", player.method_7334().getName(),
                    "mine zone=" + zone.id + " minerai=" + mined + " pos=" + pos.method_23854());
        }
        // The journal is emptied only after the state file holds the exhaustion; if the save fails
        // the claim stays and the next replay exhausts the node again.
        if (saveState()) compactJournal(world.method_8503());
    }

    // ----------------------------------------------------------------- regeneration

    private static synchronized void regenerateDue(MinecraftServer active, long now) {
        // Nothing regrows before initialize or after clear.
        if (state == null || zones == null) return;
        boolean changed = false;
        for (Map.Entry<String, Node> entry : state.nodes.entrySet()) {
            Node node = entry.getValue();
            Zone zone = zone(node.zone);
            // Nodes of paused or deleted zones stay EXHAUSTED past their time and regrow once
            // their zone is enabled again.
            if (node.status != NodeStatus.EXHAUSTED || node.regenerateAt > now || zone == null || !zone.enabled) continue;
            // regenerate only changes node fields, never the map itself, so editing during this
            // iteration is allowed.
            changed |= regenerate(active, entry.getKey(), node, zone);
        }
        // Saved once per pass, only when at least one node regrew.
        if (changed) saveState();
    }

    /** False while the node's chunk is not loaded; it is then tried again later. */
    private static boolean regenerate(MinecraftServer active, String key, Node node, Zone zone) {
        // The key is split back into its dimension id and packed position; an unknown dimension
        // gives no world.
        class_3218 world = world(active, dimensionOf(key));
        class_2338 pos = class_2338.method_10092(positionOf(key));
        // An unloaded chunk leaves the node EXHAUSTED and due, so each later pass retries it until
        // the chunk loads.
        if (world == null || !LoadedChunkAccess.isLoaded(world, pos)) return false;
        // The ore drawn at claim time wins; a blank one is drawn now from the ores still known to
        // the registry.
        String ore = node.nextOre == null || node.nextOre.isBlank()
                ? chooseOre(availableOres(zone), ThreadLocalRandom.current().nextDouble()) : node.nextOre;
        // An empty draw means no registered ore remains in the zone; either failure leaves the
        // node waiting with its fields unchanged.
        if (ore.isEmpty() || !setBlock(world, pos, ore)) return false;
        node.status = NodeStatus.ACTIVE;
        node.currentOre = ore;
        node.nextOre = "";
        node.claimPlayer = "";
        node.regenerateAt = 0L;
        return true;
    }

    /**
     * Picks by weight: roll in [0, 1) walks the cumulative weights, so ores 3 and 1 split rolls
     * below 0.75 and above. No ore gives "".
     */
    static String chooseOre(List<Ore> ores, double roll) {
        // Summed before the empty check; an empty list sums to 0.
        double total = ores.stream().mapToDouble(ore -> ore.weight).sum();
        // The negated comparison also rejects a NaN total.
        if (ores.isEmpty() || !(total > 0.0D)) return "";
        // The roll is clamped just below 1 so that roll 1 still falls inside the last ore. Weights
        // 3 and 1, roll 0.8: target 3.2, minus 3 leaves 0.2, minus 1 is negative, so the second
        // ore is chosen.
        double target = Math.max(0.0D, Math.min(0.999999999D, roll)) * total;
        for (Ore ore : ores) {
            target -= ore.weight;
            if (target < 0.0D) return ore.block;
        }
        // Reached only if floating-point rounding leaves target at or above 0 after the whole
        // walk.
        return ores.get(ores.size() - 1).block;
    }

    /** Uniform between the zone bounds, in milliseconds: roll 0 gives the minimum, 1 the maximum. */
    static long delayMillis(Zone zone, double roll) {
        // With the default 1800 and 3600 seconds and roll 0.5: 1,800,000 + round(1,800,000 × 0.5)
        // = 2,700,000 ms, which is 45 minutes.
        long min = Math.max(1, zone.respawnMinSeconds) * 1000L;
        long max = Math.max(zone.respawnMinSeconds, zone.respawnMaxSeconds) * 1000L;
        return min + Math.round((max - min) * Math.max(0.0D, Math.min(1.0D, roll)));
    }

    private static List<Ore> availableOres(Zone zone) {
        // Ores whose block is not in the registry are skipped, so a zone holding only such ores
        // draws "" and its nodes wait.
        return zone == null ? List.of() : zone.ores.stream().filter(ore -> available(ore.block)).toList();
    }

    // ----------------------------------------------------------------- zone mutations

    public static synchronized MutationResult createZone(MinecraftServer active, String name,
                                                         class_5321<class_1937> dimension, class_2338 first,
                                                         class_2338 second, int minSeconds, int maxSeconds) {
        // Checks readiness, the name and overlap with zones of the same dimension before the timer
        // is looked at.
        MutationResult invalid = validateNewZone(active, name, dimension.method_29177().toString(), first, second);
        if (invalid != null) return invalid;
        if (minSeconds < 1 || maxSeconds < minSeconds) return MutationResult.error("Délai de régénération invalide.");
        Zone zone = newZone(name, dimension.method_29177().toString(), first, second, minSeconds, maxSeconds, false);
        // New mines start with the default ore list; volumes start empty and get their ores from
        // setPercentage.
        for (RegenerativeMineDefaults.Entry entry : RegenerativeMineDefaults.entries()) {
            zone.ores.add(new Ore(entry.blockId(), entry.weight(), entry.audit()));
        }
        return addZone(zone, "Mine créée");
    }

    /** A volume regenerates each node after exactly seconds. */
    public static synchronized MutationResult createVolume(class_3218 world, String name, class_2338 first,
                                                           class_2338 second, int seconds) {
        MutationResult invalid = validateNewZone(world.method_8503(), name, dimension(world), first, second);
        if (invalid != null) return invalid;
        // The size is counted as a long before the limit check, so a huge box cannot overflow to a
        // small int.
        if (cells(first, second) > VolumetricMinePolicy.MAX_VOLUME) {
            return MutationResult.error("Volume trop grand (" + VolumetricMinePolicy.MAX_VOLUME + " blocs au plus).");
        }
        if (seconds < 1) return MutationResult.error("Délai de régénération invalide.");
        // Minimum and maximum are the same, which makes delayMillis a fixed delay for volume
        // nodes.
        return addZone(newZone(name, dimension(world), first, second, seconds, seconds, true), "Volume créé");
    }

    public static synchronized MutationResult setTimer(MinecraftServer active, int zoneId, int minSeconds, int maxSeconds) {
        // Each change below refuses before it writes anything, because mutateZone restores the
        // snapshot only when the save fails.
        return mutateZone(active, zoneId, zone -> {
            if (minSeconds < 1 || maxSeconds < minSeconds) return "!Délai de régénération invalide.";
            zone.respawnMinSeconds = minSeconds;
            zone.respawnMaxSeconds = maxSeconds;
            return "Délai de régénération mis à jour.";
        });
    }

    public static synchronized MutationResult setToolTag(MinecraftServer active, int zoneId, String toolTag,
                                                         boolean requireCorrectLevel) {
        return mutateZone(active, zoneId, zone -> {
            // Only the identifier syntax is checked here, not that a tag of that name exists.
            if (class_2960.method_12829(toolTag) == null) return "!Tag d'outil invalide.";
            zone.toolTag = toolTag;
            zone.requireCorrectLevel = requireCorrectLevel;
            return "Outil requis mis à jour.";
        });
    }

    public static synchronized MutationResult setZoneEnabled(MinecraftServer active, int zoneId, boolean enabled) {
        return mutateZone(active, zoneId, zone -> {
            // Asking for the state the zone is already in is refused, so nothing is saved.
            if (zone.enabled == enabled) return "!La zone est déjà " + (enabled ? "active." : "en pause.");
            zone.enabled = enabled;
            return enabled ? "Zone activée." : "Zone mise en pause.";
        });
    }

    public static synchronized MutationResult setOre(MinecraftServer active, int zoneId, String block, double weight,
                                                     boolean audit) {
        return mutateZone(active, zoneId, zone -> {
            // The first test also refuses NaN, which fails every comparison.
            if (!(weight > 0.0D) || !Double.isFinite(weight)) return "!Poids invalide.";
            if (class_2960.method_12829(block) == null) return "!Identifiant de bloc invalide.";
            // An existing ore is edited in place, keeping its place in the list and so its slice
            // of chooseOre's walk.
            Ore existing = ore(zone, block);
            if (existing == null) {
                zone.ores.add(new Ore(block, weight, audit));
            } else {
                existing.weight = weight;
                existing.audit = audit;
            }
            return "Minerai " + block + " enregistré.";
        });
    }

    public static synchronized MutationResult removeOre(MinecraftServer active, int zoneId, String block) {
        // Removes every entry with that block id; a missing one is refused without saving.
        return mutateZone(active, zoneId, zone -> zone.ores.removeIf(ore -> ore.block.equals(block))
                ? "Minerai " + block + " retiré." : "!Minerai absent de la zone : " + block + ".");
    }

    public static synchronized MutationResult setOreAudit(MinecraftServer active, int zoneId, String block, boolean enabled) {
        return mutateZone(active, zoneId, zone -> {
            Ore ore = ore(zone, block);
            if (ore == null) return "!Minerai absent de la zone : " + block + ".";
            ore.audit = enabled;
            return "Audit de " + block + (enabled ? " activé." : " désactivé.");
        });
    }

    /**
     * A volume rate, in percent; 0 removes the ore. The rates of a volume never total above 100.
     */
    public static synchronized MutationResult setPercentage(MinecraftServer active, int zoneId, String block, double percent) {
        return mutateZone(active, zoneId, zone -> {
            if (!zone.volume) return "!Cette zone n'est pas un volume.";
            if (class_2960.method_12829(block) == null) return "!Identifiant de bloc invalide.";
            // For a volume each ore's weight is its percent, so this map holds the current rates.
            Map<String, Double> rates = percentages(zone);
            if (percent <= 0.0D) rates.remove(block);
            else rates.put(block, percent);
            // The rates are checked on the copy, so a refused rate leaves zone.ores unchanged.
            if (!VolumetricMinePolicy.valid(rates)) return "!Les taux du volume dépasseraient 100 %.";
            // The ore is removed and added again at the end, moving it to the last place in the
            // list.
            zone.ores.removeIf(ore -> ore.block.equals(block));
            if (percent > 0.0D) zone.ores.add(new Ore(block, percent, false));
            return "Taux de " + block + " fixé à " + percent + " %.";
        });
    }

    /**
     * Stops tracking the zone and its nodes; blocks stay as they are. Without force, refused while
     * a node of the zone is being mined.
     */
    public static synchronized MutationResult deleteZone(MinecraftServer active, int zoneId, boolean force) {
        // Deletion skips mutateZone because it edits zones and nodes together and has to undo
        // both.
        if (!ready(active)) return MutationResult.error("Mines indisponibles.");
        Zone zone = zone(zoneId);
        if (zone == null) return MutationResult.error("Zone inconnue : " + zoneId + ".");
        // force skips this check and drops nodes in the middle of a break; their later finishBreak
        // finds no node and does nothing.
        if (!force && state.nodes.values().stream().anyMatch(node -> node.zone == zoneId && node.status == NodeStatus.CLAIMED)) {
            return MutationResult.error("Un nœud de cette zone est en cours d'extraction.");
        }
        // Removed nodes are kept in order so a failed save can put them back.
        Map<String, Node> removed = new LinkedHashMap<>();
        state.nodes.entrySet().removeIf(entry -> {
            if (entry.getValue().zone != zoneId) return false;
            removed.put(entry.getKey(), entry.getValue());
            return true;
        });
        zones.zones.remove(zone);
        // Zones are saved first; if the state save then fails the zone is re-added and the zones
        // file written again to match.
        boolean zonesSaved = saveZones();
        if (!zonesSaved || !saveState()) {
            // The restored zone goes to the end of the list; zones() sorts by id, so listings are
            // unaffected.
            zones.zones.add(zone);
            state.nodes.putAll(removed);
            if (zonesSaved) saveZones();
            return MutationResult.error("Sauvegarde impossible : la zone est conservée.");
        }
        return MutationResult.ok("Zone supprimée, " + removed.size() + " nœud(s) oubliés.", zoneId);
    }

    // ----------------------------------------------------------------- node mutations

    /** The block at pos must be one of the zone's ores; it becomes an ACTIVE node. */
    public static synchronized MutationResult registerNode(class_3218 world, class_2338 pos, int zoneId) {
        if (!ready(world.method_8503())) return MutationResult.error("Mines indisponibles.");
        Zone zone = zone(zoneId);
        if (zone == null) return MutationResult.error("Zone inconnue : " + zoneId + ".");
        // The position must share the zone's dimension and lie inside its inclusive box.
        if (!zone.dimension.equals(dimension(world)) || !contains(zone, pos)) {
            return MutationResult.error("La position est hors de la zone.");
        }
        String key = key(dimension(world), pos);
        if (state.nodes.containsKey(key)) return MutationResult.error("Un nœud existe déjà ici.");
        String block = blockId(world.method_8320(pos));
        // Only a block that is currently one of the zone's ores can become a node, and it starts
        // ACTIVE with that ore.
        if (ore(zone, block) == null) return MutationResult.error("Le bloc " + block + " n'est pas un minerai de la zone.");
        state.nodes.put(key, Node.active(zoneId, block));
        // On a failed save the new node is removed again, so memory matches the file.
        if (!saveState()) {
            state.nodes.remove(key);
            return MutationResult.error("Sauvegarde impossible.");
        }
        return MutationResult.ok("Nœud enregistré.", zoneId);
    }

    public static synchronized MutationResult removeNode(class_3218 world, class_2338 pos) {
        if (!ready(world.method_8503())) return MutationResult.error("Mines indisponibles.");
        String key = key(dimension(world), pos);
        // Removed first and put back on a failed save; the world block stays as it is either way.
        Node node = state.nodes.remove(key);
        if (node == null) return MutationResult.error("Aucun nœud enregistré ici.");
        if (!saveState()) {
            state.nodes.put(key, node);
            return MutationResult.error("Sauvegarde impossible.");
        }
        return MutationResult.ok("Nœud retiré.", node.zone);
    }

    /** Regenerates one exhausted node now, if its chunk is loaded. */
    public static synchronized MutationResult force(class_3218 world, class_2338 pos) {
        if (!ready(world.method_8503())) return MutationResult.error("Mines indisponibles.");
        String key = key(dimension(world), pos);
        Node node = state.nodes.get(key);
        if (node == null) return MutationResult.error("Aucun nœud enregistré ici.");
        // Only EXHAUSTED nodes qualify; the timer and a paused zone are ignored here.
        if (node.status != NodeStatus.EXHAUSTED) return MutationResult.error("Ce nœud n'est pas épuisé.");
        // If the zone is gone, availableOres yields nothing, so only a stored nextOre can regrow
        // the node.
        if (!regenerate(world.method_8503(), key, node, zone(node.zone))) {
            return MutationResult.error("Régénération impossible : chunk non chargé ou aucun minerai disponible.");
        }
        saveState();
        return MutationResult.ok("Nœud régénéré.", node.zone);
    }

    /** Regenerates every exhausted node of the zone whose chunk is loaded. */
    public static synchronized MutationResult forceZone(MinecraftServer active, int zoneId) {
        if (!ready(active)) return MutationResult.error("Mines indisponibles.");
        Zone zone = zone(zoneId);
        if (zone == null) return MutationResult.error("Zone inconnue : " + zoneId + ".");
        int regenerated = 0;
        int waiting = 0;
        // Exhausted nodes of this zone are regrown at once whatever their timer; those in unloaded
        // chunks are counted as waiting.
        for (Map.Entry<String, Node> entry : state.nodes.entrySet()) {
            Node node = entry.getValue();
            if (node.zone != zoneId || node.status != NodeStatus.EXHAUSTED) continue;
            if (regenerate(active, entry.getKey(), node, zone)) regenerated++;
            else waiting++;
        }
        // Saved only when at least one node changed.
        if (regenerated > 0) saveState();
        return MutationResult.ok(regenerated + " nœud(s) régénéré(s)"
                + (waiting > 0 ? ", " + waiting + " en attente de chargement." : "."), zoneId);
    }

    /**
     * Registers, within the loaded part of the zone, every block that is one of its ores. At most
     * limit blocks are inspected.
     */
    public static synchronized ScanResult scanZoneLoaded(MinecraftServer active, int zoneId, int limit) {
        if (!ready(active)) return new ScanResult(false, "Mines indisponibles.", 0, 0, 0);
        Zone zone = zone(zoneId);
        if (zone == null) return new ScanResult(false, "Zone inconnue : " + zoneId + ".", 0, 0, 0);
        class_3218 world = world(active, zone.dimension);
        if (world == null) return new ScanResult(false, "Dimension absente : " + zone.dimension + ".", 0, 0, 0);
        // The limit is checked against the whole box, unloaded cells included, before any cell is
        // read.
        if (cells(zone) > limit) return new ScanResult(false, "Zone trop grande pour un scan (" + limit + " blocs au plus).", 0, 0, 0);
        int inspected = 0;
        int unloaded = 0;
        int added = 0;
        for (class_2338 mutable : class_2338.method_10097(minimum(zone), maximum(zone))) {
            class_2338 pos = mutable.method_10062();
            if (!LoadedChunkAccess.isLoaded(world, pos)) {
                unloaded++;
                continue;
            }
            inspected++;
            String key = key(zone.dimension, pos);
            String block = blockId(world.method_8320(pos));
            // Existing nodes are left as they are; only unregistered cells holding one of the
            // zone's ores are added.
            if (!state.nodes.containsKey(key) && ore(zone, block) != null) {
                state.nodes.put(key, Node.active(zoneId, block));
                added++;
            }
        }
        // On a failed save the result reports no registrations.
        if (added > 0 && !saveState()) return new ScanResult(false, "Sauvegarde impossible.", inspected, unloaded, 0);
        return new ScanResult(true, "Scan terminé.", inspected, unloaded, added);
    }

    /**
     * Fills the whole volume: stone, then each ore on floor(volume × rate) random cells, each one
     * an ACTIVE node. At least one stone cell must remain, and the whole volume must be loaded.
     */
    public static synchronized MutationResult populateVolume(MinecraftServer active, int zoneId) {
        if (!ready(active)) return MutationResult.error("Mines indisponibles.");
        Zone zone = zone(zoneId);
        if (zone == null || !zone.volume) return MutationResult.error("Volume inconnu : " + zoneId + ".");
        class_3218 world = world(active, zone.dimension);
        if (world == null) return MutationResult.error("Dimension absente : " + zone.dimension + ".");
        List<class_2338> cells = new ArrayList<>();
        for (class_2338 mutable : class_2338.method_10097(minimum(zone), maximum(zone))) {
            class_2338 pos = mutable.method_10062();
            // One unloaded cell aborts before any block or node changes; positions are stored in
            // cells, so each comes from method_10062 rather than the loop variable.
            if (!LoadedChunkAccess.isLoaded(world, pos)) return MutationResult.error("Tout le volume doit être chargé.");
            cells.add(pos);
        }
        // By the rule in this method's own comment, a 10 by 10 by 10 volume of 1000 cells with
        // rates 5 and 2.5 gives 50 and 25 ore cells and 925 stone.
        Map<String, Integer> quotas = VolumetricMinePolicy.quotas(cells.size(), percentages(zone));
        int ores = quotas.values().stream().mapToInt(Integer::intValue).sum();
        // The total must leave at least one cell for stone.
        if (ores >= cells.size()) return MutationResult.error("Il faut au moins une case de pierre libre.");
        // Every quota block must exist in the registry before anything is changed.
        if (quotas.keySet().stream().anyMatch(block -> !available(block))) {
            return MutationResult.error("Un minerai du volume est inconnu du jeu.");
        }
        // Shuffled so each ore lands on random cells; the Random is seeded from ThreadLocalRandom.
        Collections.shuffle(cells, new Random(ThreadLocalRandom.current().nextLong()));
        // The zone's old nodes are dropped before the new ones are laid; other zones' nodes are
        // untouched.
        state.nodes.values().removeIf(node -> node.zone == zoneId);
        int index = 0;
        // Shuffled cells are used in order: the first ore takes the first cells, the next
        // continues where it stopped, and index ends at the total ore count.
        for (Map.Entry<String, Integer> quota : quotas.entrySet()) {
            for (int count = 0; count < quota.getValue(); count++, index++) {
                class_2338 pos = cells.get(index);
                // Every block here passed the availability check above.
                setBlock(world, pos, quota.getKey());
                state.nodes.put(key(zone.dimension, pos), Node.active(zoneId, quota.getKey()));
            }
        }
        // Every cell not given an ore becomes stone, whatever it held before.
        for (; index < cells.size(); index++) setBlock(world, cells.get(index), EXHAUSTED_BLOCK);
        // Blocks are already placed when this save runs; nothing is rolled back if it fails.
        if (!saveState()) return MutationResult.error("Blocs posés, mais l'état des nœuds n'a pas pu être sauvegardé.");
        return MutationResult.ok("Volume rempli : " + ores + " minerai(s), " + (cells.size() - ores) + " pierre(s).", zoneId);
    }

    public static synchronized String volumeStatus(MinecraftServer active, int zoneId) {
        if (!ready(active)) return "Mines indisponibles.";
        Zone zone = zone(zoneId);
        if (zone == null || !zone.volume) return "Volume inconnu : " + zoneId + ".";
        Map<String, Double> rates = percentages(zone);
        long nodes = state.nodes.values().stream().filter(node -> node.zone == zoneId).count();
        long exhausted = state.nodes.values().stream()
                .filter(node -> node.zone == zoneId && node.status == NodeStatus.EXHAUSTED).count();
        // Only the minimum time is shown, since createVolume sets the minimum and maximum to the
        // same value.
        StringBuilder text = new StringBuilder("#" + zone.id + " " + zone.name + " — " + cells(zone) + " blocs — "
                + (zone.enabled ? "actif" : "en pause") + " — régénération " + zone.respawnMinSeconds + " s — taux : ");
        text.append(rates.isEmpty() ? "aucun" : String.join(", ", rates.entrySet().stream()
                .map(entry -> entry.getKey() + " " + entry.getValue() + " %").toList()));
        text.append(" — nœuds ").append(nodes).append(", épuisés ").append(exhausted).append('.');
        return text.toString();
    }

    // ----------------------------------------------------------------- claim journal

    private record Claim(String key, int zone, String player, long regenerateAt, String nextOre) {
    }

    /** Appends one claim frame and forces it to disk; a failure blocks every later break. */
    private static boolean appendClaim(MinecraftServer active, Claim claim) {
        // Once the journal is marked bad, nothing is written and the break is refused.
        if (!journalHealthy) return false;
        Path journal = claimJournalPath(active);
        try {
            Files.createDirectories(journal.getParent());
            // The header goes only into a missing or empty file, so it sits at the start and is
            // never repeated.
            boolean fresh = !Files.exists(journal) || Files.size(journal) == 0L;
            try (FileChannel channel = FileChannel.open(journal, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
                if (fresh) channel.write(ByteBuffer.wrap(MineClaimJournalCodec.HEADER));
                channel.write(ByteBuffer.wrap(MineClaimJournalCodec.encodeFrame(
                        GSON.toJson(claim).getBytes(StandardCharsets.UTF_8))));
                // The break is allowed only after the frame is forced to the storage device.
                channel.force(true);
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            journalHealthy = false;
            RenrenixRpMod.LOGGER.error("Journal des mines bloqué : casses refusées.", exception);
            return false;
        }
    }

    /**
     * Every claim still in the journal was a break that may not have been saved: its node is
     * exhausted again. A torn last frame is cut off; any other damage blocks breaks.
     */
    private static void replayJournal(MinecraftServer active) {
        Path journal = claimJournalPath(active);
        // Starts healthy and is proven otherwise below; a missing journal means nothing to replay.
        journalHealthy = true;
        if (!Files.exists(journal)) return;
        try {
            MineClaimJournalCodec.DecodedDocument document = MineClaimJournalCodec.decode(Files.readAllBytes(journal));
            boolean changed = false;
            for (byte[] payload : document.payloads()) {
                Claim claim = GSON.fromJson(new String(payload, StandardCharsets.UTF_8), Claim.class);
                Node node = claim == null ? null : state.nodes.get(claim.key());
                // Claims for removed nodes or nodes already exhausted are skipped, so replaying
                // the same journal twice changes nothing more.
                if (node == null || node.status == NodeStatus.EXHAUSTED) continue;
                // Only the node's state changes; the world block is left as found, and an
                // EXHAUSTED node refuses harvest until it regrows.
                node.status = NodeStatus.EXHAUSTED;
                node.currentOre = "";
                node.claimPlayer = claim.player() == null ? "" : claim.player();
                node.regenerateAt = claim.regenerateAt();
                node.nextOre = claim.nextOre() == null ? "" : claim.nextOre();
                changed = true;
            }
            // The frames before the torn end were replayed; the tail is only logged here, and
            // compaction then drops it.
            if (document.truncatedTail()) {
                RenrenixRpMod.LOGGER.warn("Fin de journal des mines tronquée : {} octets conservés.", document.validLength());
            }
            // The journal is emptied only when nothing changed or the changes were saved; a failed
            // save keeps it for the next replay, and a failed compaction blocks breaks.
            if ((!changed || saveState()) && !compactJournal(active)) journalHealthy = false;
        } catch (IOException | MineClaimJournalCodec.JournalCorruptionException | RuntimeException exception) {
            journalHealthy = false;
            RenrenixRpMod.LOGGER.error("Journal des mines illisible : casses refusées jusqu'à réparation.", exception);
        }
    }

    /** Once the states are saved, the journal goes back to its bare header. */
    private static boolean compactJournal(MinecraftServer active) {
        Path journal = claimJournalPath(active);
        // The new journal is written and forced in a sibling file first, so the live journal is
        // only replaced once its new content is on disk.
        Path temporary = journal.resolveSibling("claims.journal.tmp");
        try {
            Files.createDirectories(journal.getParent());
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                // A document with no payloads, which is the bare header the method comment
                // describes.
                channel.write(ByteBuffer.wrap(MineClaimJournalCodec.encodeDocument(List.of())));
                channel.force(true);
            }
            Files.move(temporary, journal, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException exception) {
            RenrenixRpMod.LOGGER.error("Compaction du journal des mines impossible.", exception);
            return false;
        }
    }

    // ----------------------------------------------------------------- helpers

    private interface ZoneChange {
        /** The message; one starting with '!' refuses the change. */
        String apply(Zone zone);
    }

    private static MutationResult mutateZone(MinecraftServer active, int zoneId, ZoneChange change) {
        if (!ready(active)) return MutationResult.error("Mines indisponibles.");
        Zone zone = zone(zoneId);
        if (zone == null) return MutationResult.error("Zone inconnue : " + zoneId + ".");
        // The zone is snapshotted as JSON before the change so a failed save can put back an exact
        // copy.
        String before = GSON.toJson(zone);
        String message = change.apply(zone);
        // A refusal returns without restoring the snapshot, which is why every change must refuse
        // before it writes.
        if (message.startsWith("!")) return MutationResult.error(message.substring(1));
        if (!saveZones()) {
            // The restored zone is a new object put in the old list slot.
            zones.zones.set(zones.zones.indexOf(zone), GSON.fromJson(before, Zone.class));
            return MutationResult.error("Sauvegarde impossible : rien n'a changé.");
        }
        return MutationResult.ok(message, zoneId);
    }

    private static MutationResult validateNewZone(MinecraftServer active, String name, String dimension,
                                                  class_2338 first, class_2338 second) {
        if (!ready(active)) return MutationResult.error("Mines indisponibles.");
        if (name == null || name.isBlank() || name.length() > MAX_NAME_LENGTH) {
            return MutationResult.error("Nom invalide (1 à " + MAX_NAME_LENGTH + " caractères).");
        }
        // Only zones of the same dimension are compared, using the raw corners given and each
        // stored zone's box.
        for (Zone other : zones.zones) {
            if (other.dimension.equals(dimension) && VolumetricMinePolicy.overlaps(
                    first.method_10263(), first.method_10264(), first.method_10260(),
                    second.method_10263(), second.method_10264(), second.method_10260(),
                    other.min[0], other.min[1], other.min[2], other.max[0], other.max[1], other.max[2])) {
                return MutationResult.error("La zone chevauche la mine #" + other.id + ".");
            }
        }
        return null;
    }

    private static Zone newZone(String name, String dimension, class_2338 first, class_2338 second,
                                int minSeconds, int maxSeconds, boolean volume) {
        Zone zone = new Zone();
        // The name is trimmed and corners are sorted per axis: corners (10, 64, -3) and (2, 70, 5)
        // give minimum (2, 64, -3) and maximum (10, 70, 5).
        zone.name = name.trim();
        zone.dimension = dimension;
        zone.min = new int[] {Math.min(first.method_10263(), second.method_10263()),
                Math.min(first.method_10264(), second.method_10264()), Math.min(first.method_10260(), second.method_10260())};
        zone.max = new int[] {Math.max(first.method_10263(), second.method_10263()),
                Math.max(first.method_10264(), second.method_10264()), Math.max(first.method_10260(), second.method_10260())};
        zone.respawnMinSeconds = minSeconds;
        zone.respawnMaxSeconds = maxSeconds;
        zone.volume = volume;
        return zone;
    }

    private static MutationResult addZone(Zone zone, String message) {
        // The id comes from nextId; on a failed save the zone is removed and nextId stepped back,
        // so that id can be used again.
        zone.id = zones.nextId++;
        zones.zones.add(zone);
        if (!saveZones()) {
            zones.zones.remove(zone);
            zones.nextId--;
            return MutationResult.error("Sauvegarde impossible.");
        }
        return MutationResult.ok(message + " : " + zone.name + ".", zone.id);
    }

    /**
     * Insertion order follows the ore list; a block listed twice keeps its last weight.
     */
    private static Map<String, Double> percentages(Zone zone) {
        Map<String, Double> rates = new LinkedHashMap<>();
        for (Ore ore : zone.ores) rates.put(ore.block, ore.weight);
        return rates;
    }

    /**
     * Returns SafeJsonStorage's result; callers undo their in-memory change when it is false.
     */
    private static boolean saveZones() {
        return SafeJsonStorage.save(zonesConfigPath(server), GSON, zones, "mines/zones.json");
    }

    private static boolean saveState() {
        return SafeJsonStorage.save(miningStatePath(server), GSON, state, "mines/state.json");
    }

    private static Zone zone(int zoneId) {
        // A linear search by id; null when no zones are loaded or none has that id.
        return zones == null ? null : zones.zones.stream().filter(zone -> zone.id == zoneId).findFirst().orElse(null);
    }

    private static Ore ore(Zone zone, String block) {
        return zone.ores.stream().filter(ore -> ore.block.equals(block)).findFirst().orElse(null);
    }

    private static boolean contains(Zone zone, class_2338 pos) {
        return pos.method_10263() >= zone.min[0] && pos.method_10263() <= zone.max[0]
                && pos.method_10264() >= zone.min[1] && pos.method_10264() <= zone.max[1]
                && pos.method_10260() >= zone.min[2] && pos.method_10260() <= zone.max[2];
    }

    /**
     * Corners are inclusive: (0, 0, 0) to (9, 9, 9) is 10 × 10 × 10 = 1000 cells, multiplied as
     * long after the first cast.
     */
    private static long cells(class_2338 first, class_2338 second) {
        return (long) (Math.abs(first.method_10263() - second.method_10263()) + 1)
                * (Math.abs(first.method_10264() - second.method_10264()) + 1)
                * (Math.abs(first.method_10260() - second.method_10260()) + 1);
    }

    private static long cells(Zone zone) {
        return cells(minimum(zone), maximum(zone));
    }

    private static class_2338 minimum(Zone zone) {
        return new class_2338(zone.min[0], zone.min[1], zone.min[2]);
    }

    private static class_2338 maximum(Zone zone) {
        return new class_2338(zone.max[0], zone.max[1], zone.max[2]);
    }

    private static String dimension(class_1937 world) {
        return world.method_27983().method_29177().toString();
    }

    /**
     * A dimension id, a bar and the packed position as a decimal long; the inverse helpers below
     * split at the last bar.
     */
    static String key(String dimension, class_2338 pos) {
        return dimension + "|" + pos.method_10063();
    }

    /**
     * The last bar is used as the separator; a bar at index 0 or none means no dimension, and the
     * tail must parse as a long.
     */
    private static boolean validKey(String key) {
        int separator = key == null ? -1 : key.lastIndexOf('|');
        if (separator < 1) return false;
        try {
            Long.parseLong(key.substring(separator + 1));
            return true;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    private static String dimensionOf(String key) {
        return key.substring(0, key.lastIndexOf('|'));
    }

    private static long positionOf(String key) {
        return Long.parseLong(key.substring(key.lastIndexOf('|') + 1));
    }

    private static class_3218 world(MinecraftServer active, String dimension) {
        class_2960 id = class_2960.method_12829(dimension);
        // An id that does not parse or names no loaded dimension gives null.
        return id == null ? null : active.method_3847(class_5321.method_29179(class_7924.field_41223, id));
    }

    private static String blockId(class_2680 blockState) {
        return class_7923.field_41175.method_10221(blockState.method_26204()).toString();
    }

    private static boolean available(String block) {
        class_2960 id = class_2960.method_12829(block);
        // True only for ids that parse and are present in the block registry.
        return id != null && class_7923.field_41175.method_10250(id);
    }

    private static boolean setBlock(class_3218 world, class_2338 pos, String block) {
        class_2960 id = class_2960.method_12829(block);
        // Places the block's default state; unknown ids place nothing and return false.
        if (id == null || !class_7923.field_41175.method_10250(id)) return false;
        return world.method_8501(pos, class_7923.field_41175.method_10223(id).method_9564());
    }

    private static ZoneView view(Zone zone) {
        return new ZoneView(zone.id, zone.name, zone.dimension, minimum(zone), maximum(zone), zone.respawnMinSeconds,
                zone.respawnMaxSeconds, zone.enabled, zone.toolTag, zone.requireCorrectLevel, zone.volume,
                zone.ores.stream().map(ore -> new OreView(ore.block, ore.weight, available(ore.block), ore.audit)).toList());
    }

    private static NodeView view(String key, Node node) {
        return new NodeView(node.zone, dimensionOf(key), class_2338.method_10092(positionOf(key)), node.status,
                node.currentOre, node.nextOre, node.regenerateAt, node.claimPlayer);
    }

    // ----------------------------------------------------------------- stored data

    static final class Ore {
        /**
         * For a mine this is a relative weight; for a volume the same field holds the percent.
         */
        String block = "";
        double weight;
        boolean audit;

        Ore(String block, double weight, boolean audit) {
            this.block = block;
            this.weight = weight;
            this.audit = audit;
        }
    }

    static final class Zone {
        /**
         * Given by addZone from nextId; zones with an id below 1 are dropped on load.
         */
        int id;
        String name = "";
        /**
         * Field defaults apply to keys missing from the JSON and to zones built by newZone.
         */
        String dimension = "minecraft:overworld";
        int[] min = new int[3];
        int[] max = new int[3];
        int respawnMinSeconds = 1800;
        int respawnMaxSeconds = 3600;
        boolean enabled = true;
        String toolTag = DEFAULT_TOOL_TAG;
        boolean requireCorrectLevel = true;
        boolean volume;
        List<Ore> ores = new ArrayList<>();
    }

    private static final class ZonesData {
        /**
         * Next id handed out; normalize keeps it above every stored id.
         */
        int nextId = 1;
        List<Zone> zones = new ArrayList<>();

        private static ZonesData defaults() {
            return new ZonesData();
        }

        /** Drops malformed zones and ores; nextId stays above every id in use. */
        private static void normalize(ZonesData data) {
            if (data.zones == null) data.zones = new ArrayList<>();
            // Zones without a positive id, both corners of length three or a dimension are dropped
            // before the loop reads them.
            data.zones.removeIf(zone -> zone == null || zone.id < 1 || zone.min == null || zone.max == null
                    || zone.min.length != 3 || zone.max.length != 3 || zone.dimension == null);
            for (Zone zone : data.zones) {
                if (zone.name == null) zone.name = "";
                // A missing or unparsable tag falls back to the pickaxe tag rather than dropping
                // the zone.
                if (zone.toolTag == null || class_2960.method_12829(zone.toolTag) == null) zone.toolTag = DEFAULT_TOOL_TAG;
                if (zone.ores == null) zone.ores = new ArrayList<>();
                // Ores without a block id or with a weight that is not a positive finite number
                // are removed.
                zone.ores.removeIf(ore -> ore == null || ore.block == null || !(ore.weight > 0.0D) || !Double.isFinite(ore.weight));
                zone.respawnMinSeconds = Math.max(1, zone.respawnMinSeconds);
                // Clamped so that 1 ≤ minimum ≤ maximum, which delayMillis relies on.
                zone.respawnMaxSeconds = Math.max(zone.respawnMinSeconds, zone.respawnMaxSeconds);
                // With stored ids 1, 4 and 2, nextId becomes at least 5.
                data.nextId = Math.max(data.nextId, zone.id + 1);
            }
        }
    }

    /**
     * currentOre is empty while exhausted; nextOre and claimPlayer are set from the claim and
     * cleared on regrowth.
     */
    private static final class Node {
        int zone;
        NodeStatus status = NodeStatus.ACTIVE;
        String currentOre = "";
        String nextOre = "";
        long regenerateAt;
        String claimPlayer = "";

        /**
         * A fresh node holding ore, with no timer or claim.
         */
        private static Node active(int zone, String ore) {
            Node node = new Node();
            node.zone = zone;
            node.currentOre = ore;
            return node;
        }
    }

    private static final class StateData {
        /**
         * A LinkedHashMap keeps the file's order for regeneration passes and saves.
         */
        Map<String, Node> nodes = new LinkedHashMap<>();

        /** A claim left open by a stop without break is treated as still active. */
        private static void normalize(StateData data) {
            if (data.nodes == null) data.nodes = new LinkedHashMap<>();
            // Entries with no node or a key that does not split into dimension and position are
            // dropped.
            data.nodes.entrySet().removeIf(entry -> entry.getValue() == null || !validKey(entry.getKey()));
            for (Node node : data.nodes.values()) {
                // A stored CLAIMED, or a missing status, becomes ACTIVE; replayJournal runs after
                // loading and exhausts it again if its claim was journaled.
                if (node.status == null || node.status == NodeStatus.CLAIMED) node.status = NodeStatus.ACTIVE;
                if (node.currentOre == null) node.currentOre = "";
                if (node.nextOre == null) node.nextOre = "";
                if (node.claimPlayer == null) node.claimPlayer = "";
            }
        }
    }
}
