/*
 * Moves a saved block structure, the boat, between two ports, A and B, and carries the players
 * standing in the boarding zone with it. A snapshot of blocks is stored per port, and each port
 * has its own anchor, rotation, boarding zone, water zone, expulsion point and arrival points,
 * plus two camera paths and a daily timetable. Every public method loads one BoatData object from
 * a JSON file and saves it back after a change; previews, pending anchors and bell pulses live
 * only in static collections. A crossing is a Transaction whose stage string advances across many
 * ticks, is saved after each step, and can resume after a restart or a reconnect.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.events.NameTagManager;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2626;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class BoatManager {
    /**
     * Caps data.schedules in addSchedule. The BoatData constructor seeds three schedules, so a
     * fresh file leaves room for three more before addSchedule returns null.
     */
    public static final int MAX_SCHEDULES = 6;

    /**
     * Used both for the storage file and for deep copies: copySnapshot and BoatData.normalize turn
     * a snapshot into JSON and back, so the two ports never share block lists.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Size limits for stored snapshots and block entity payloads.
    static final int MAX_SNAPSHOT_BLOCKS = 250_000;
    /**
     * Ceiling on one block entity's SNBT text. blockEntitySnbtFitsBudget rejects a longer payload
     * even when the snapshot budget still has room.
     */
    static final int MAX_BLOCK_ENTITY_SNBT_CHARS = 262_144;
    /**
     * Ceiling on all SNBT kept in one snapshot, 8 × 1,048,576 characters. Once it is reached,
     * later payloads are dropped, but the blocks that carried them are still stored.
     */
    static final int MAX_SNAPSHOT_BLOCK_ENTITY_SNBT_CHARS = 8_388_608;

    /**
     * Used when no travel duration has been set. BoatData.normalize also falls back to it when a
     * stored duration is below 5,000 ms.
     */
    private static final long DEFAULT_TRAVEL_MILLIS = 30_000L;
    /**
     * Starting bell radius. setBellRadius and BoatData.normalize both clamp the radius to the
     * range 4 to 128.
     */
    private static final int DEFAULT_BELL_RADIUS = 24;
    /**
     * safePortPoint rejects a point more than this many blocks from the port anchor on X or on Z,
     * and uses the block above the anchor instead.
     */
    private static final int MAX_SAFE_PORT_DISTANCE = 256;
    /**
     * Number of positions scanned per water batch. A fill zone at the 250,000-block limit needs 62
     * scan batches (250,000 / 4,096 rounded up), plus one placement batch after each scan that
     * found air.
     */
    private static final int WATER_BATCH_SIZE = 4096;
    /**
     * processWaterOperation fails the whole crossing once a water operation has run longer than
     * this, measured from its startedAt.
     */
    private static final long WATER_OPERATION_TIMEOUT_MILLIS = 120_000L;

    // Display-only preview configuration.
    private static final int PORT_PREVIEW_DURATION_TICKS = 400;
    /**
     * 1,200 ticks, the 60 seconds quoted to the player in prepareAnchor's reply.
     */
    private static final int ANCHOR_CONFIRMATION_DURATION_TICKS = 20 * 60;
    /**
     * Upper bound on preview blocks. showPortPreview samples the snapshot with a stride, so 30,000
     * stored blocks give a stride of 3 and about 10,000 blocks sent.
     */
    private static final int PORT_PREVIEW_MAX_BLOCKS = 12_000;

    /**
     * Counts server ticks, so that schedules, arrival handling and traveler enforcement run on
     * every tenth tick.
     */
    private static int tickCounter;
    /**
     * Water batches run on every second tick while data.waterOperation exists; the counter goes
     * back to zero whenever no operation is stored.
     */
    private static int waterTickCounter;
    /**
     * Bell sounds waiting for their wall-clock time. Kept only in memory; clearRuntime and reset
     * empty the list.
     */
    private static final List<BellPulse> BELL_PULSES = new ArrayList<>();
    /**
     * Maps a water operation id to the packed positions of its port's temporaryWater list, built
     * lazily for fast contains checks. clearWaterOperation drops the entry together with the
     * operation.
     */
    private static final Map<String, Set<Long>> TEMPORARY_WATER_INDEXES = new HashMap<>();
    /**
     * The fake blocks each player is being shown. They are kept so the real blocks can be resent
     * on expiry, on a dimension change, on a new preview or on cancellation.
     */
    private static final Map<UUID, PortPreview> PORT_PREVIEWS = new HashMap<>();
    /**
     * Anchor placements waiting for confirmAnchor. They live only in memory, so clearing the
     * runtime state discards them and keeps the stored anchor.
     */
    private static final Map<UUID, PendingAnchor> PENDING_ANCHORS = new HashMap<>();

    private BoatManager() {
    }

    public static BoatData get(MinecraftServer server) {
        return load(server);
    }

    /**
     * Saves into port A when no port is named.
     */
    public static int saveSelection(class_3222 player) {
        return saveSelection(player, "A");
    }

    /**
     * Captures the player's completed selection as the named port's snapshot. It returns the
     * number of non-air blocks stored, or 0 when the selection is missing, in another dimension,
     * too large or all air; those cases write nothing.
     */
    public static int saveSelection(class_3222 player, String portName) {
        DungeonSelectionManager.Selection selection = DungeonSelectionManager.getComplete(player);
        if (selection == null) {
            return 0;
        }
        // The selection records its world as an identifier string. Comparing it with the player's
        // current dimension ensures the blocks are read from the world where the corners were
        // picked.
        if (!player.method_37908().method_27983().method_29177().toString().equals(selection.world())) {
            player.method_7353(RpText.error("La sélection appartient à une autre dimension."), false);
            return 0;
        }

        class_2338 first = class_2338.method_49638(selection.first());
        class_2338 second = class_2338.method_49638(selection.second());
        // Taking the minimum and maximum on each axis lets the corners be picked in any order.
        class_2338 min = new class_2338(
                Math.min(first.method_10263(), second.method_10263()),
                Math.min(first.method_10264(), second.method_10264()),
                Math.min(first.method_10260(), second.method_10260())
        );
        class_2338 max = new class_2338(
                Math.max(first.method_10263(), second.method_10263()),
                Math.max(first.method_10264(), second.method_10264()),
                Math.max(first.method_10260(), second.method_10260())
        );
        // Computed in long before multiplying, so a huge selection cannot overflow. Corners
        // (0,60,0) and (9,64,19) give 10 × 5 × 20 = 1,000.
        long volume = (long) (max.method_10263() - min.method_10263() + 1)
                * (max.method_10264() - min.method_10264() + 1)
                * (max.method_10260() - min.method_10260() + 1);
        if (volume > MAX_SNAPSHOT_BLOCKS) {
            player.method_7353(RpText.error(
                    "La sélection est trop grande : " + volume
                            + " blocs, maximum " + MAX_SNAPSHOT_BLOCKS + "."
            ), false);
            return 0;
        }
        class_3218 level = player.method_51469();
        // Chunks covering the box are requested first, so every state read below comes from a
        // loaded chunk.
        loadChunks(level, min, max);

        List<StoredBlock> blocks = new ArrayList<>();
        long retainedBlockEntitySnbtChars = 0L;
        int omittedBlockEntityPayloads = 0;
        // Offsets are stored relative to the minimum corner, so they start at zero. transformedPos
        // later adds the anchor and the rotation of whichever port the snapshot is placed at.
        for (class_2338 position : class_2338.method_10097(min, max)) {
            class_2680 state = level.method_8320(position);
            // Air is skipped. The snapshot therefore lists only occupied positions, and
            // removeStructure and placeStructure touch only those positions.
            if (state.method_26215()) {
                continue;
            }
            StoredBlock block = new StoredBlock();
            block.x = position.method_10263() - min.method_10263();
            block.y = position.method_10264() - min.method_10264();
            block.z = position.method_10260() - min.method_10260();
            // The block is stored by registry id, and each property by name and string value.
            // storedBlockState parses both back through the registry and applyProperty.
            block.block = class_7923.field_41175.method_10221(state.method_26204()).toString();
            for (class_2769<?> property : state.method_28501()) {
                block.properties.put(property.method_11899(), propertyValue(state, property));
            }
            class_2586 entity = level.method_8321(position);
            if (entity != null) {
                // A payload that fails the per-entry limit or the running snapshot budget is
                // dropped but its block is kept; the count drives the warning sent to the player
                // afterwards.
                String payload = entity.method_38243().method_10714();
                if (blockEntitySnbtFitsBudget(payload, retainedBlockEntitySnbtChars)) {
                    block.blockEntitySnbt = payload;
                    retainedBlockEntitySnbtChars += payload.length();
                } else {
                    omittedBlockEntityPayloads++;
                }
            }
            blocks.add(block);
        }
        // A selection of air only would produce an empty snapshot, which depart and the previews
        // treat as "not saved", so nothing is written.
        if (blocks.isEmpty()) {
            player.method_7353(RpText.error("La sélection ne contient aucun bloc."), false);
            return 0;
        }

        BoatData data = load(player.method_5682());
        BoatSnapshot snapshot = new BoatSnapshot();
        snapshot.dimension = selection.world();
        snapshot.origin = StoredPos.of(min);
        snapshot.sizeX = max.method_10263() - min.method_10263() + 1;
        snapshot.sizeY = max.method_10264() - min.method_10264() + 1;
        snapshot.sizeZ = max.method_10260() - min.method_10260() + 1;
        snapshot.blocks = blocks;
        snapshot.savedAt = Instant.now().toString();
        // setSnapshot runs normalizeSnapshot on the value and clears the legacy single snapshot
        // field.
        data.setSnapshot(portName, snapshot);
        Port targetPort = port(data, portName);
        // The anchor is set only when the port has none, so saving the structure again never moves
        // an existing anchor. On the first save, the anchor is the selection's minimum corner,
        // which makes placeStructure at rotation 0 rebuild the boat exactly where it was captured.
        if (!targetPort.hasAnchor()) {
            targetPort.dimension = selection.world();
            targetPort.anchor = StoredPos.of(min);
        }
        // The boat physically stands at the port just captured. Any name other than "B" in any
        // case maps to "A".
        data.currentPort = normalizedPort(portName);
        data.lastTransactionStage = "SNAPSHOT_SAVED";
        save(player.method_5682(), data);
        player.method_7353(RpText.success(
                "Bateau enregistré : " + blocks.size() + " bloc(s), volume " + volume + "."
        ), false);
        if (omittedBlockEntityPayloads > 0) {
            player.method_7353(RpText.warning(
                    "Sécurité mémoire : " + omittedBlockEntityPayloads
                            + " donnée(s) de bloc trop volumineuse(s) n'ont pas été enregistrées."
            ), false);
        }
        return blocks.size();
    }

    /**
     * Copies one port's snapshot into the other through JSON, so later changes to one copy do not
     * touch the other. It returns false, and writes nothing, when the source holds no blocks; the
     * destination port's anchor and rotation are left as they are.
     */
    public static boolean copySnapshot(MinecraftServer server, String sourcePort, String destinationPort) {
        BoatData data = load(server);
        BoatSnapshot source = data.snapshot(sourcePort);
        if (source == null || source.blocks == null || source.blocks.isEmpty()) {
            return false;
        }
        BoatSnapshot copy = GSON.fromJson(GSON.toJson(source), BoatSnapshot.class);
        data.setSnapshot(destinationPort, copy);
        save(server, data);
        return true;
    }

    /**
     * First half of a two-step anchor change. It builds a candidate port at the player's block
     * position, keeping the saved rotation, and shows the boat there as a preview for 1,200 ticks.
     * It then records the candidate in PENDING_ANCHORS. The stored file is not written until
     * confirmAnchor.
     */
    public static ResetResult prepareAnchor(class_3222 player, String portName) {
        BoatData data = load(player.method_5682());
        String normalized = normalizedPort(portName);
        BoatSnapshot snapshot = data.snapshot(normalized);
        if (snapshot == null || snapshot.blocks == null || snapshot.blocks.isEmpty()) {
            return new ResetResult(false, "La structure du Port " + normalized + " n'est pas enregistrée.");
        }
        Port savedPort = port(data, normalized);
        Port candidate = new Port();
        candidate.dimension = player.method_37908().method_27983().method_29177().toString();
        candidate.anchor = StoredPos.of(player.method_24515());
        candidate.rotation = savedPort.rotation;

        // The saved anchor is only replaced once the player confirms.
        PENDING_ANCHORS.remove(player.method_5667());
        // Any earlier preview is reverted before new fake blocks are sent; otherwise the old fake
        // blocks would stay on the client with no entry left to revert them.
        clearPlayerPreview(player);
        ResetResult previewResult = showPortPreview(
                player,
                normalized,
                snapshot,
                candidate,
                ANCHOR_CONFIRMATION_DURATION_TICKS
        );
        // When the preview has no visible block, the method returns before storing a pending
        // anchor, so there is nothing to confirm.
        if (!previewResult.success()) {
            return previewResult;
        }
        PENDING_ANCHORS.put(player.method_5667(), new PendingAnchor(
                normalized,
                candidate.dimension,
                candidate.anchor,
                candidate.rotation
        ));
        return new ResetResult(true,
                "Position provisoire du Port " + normalized
                        + " affichée pendant 60 secondes. L'ancre actuelle reste inchangée jusqu'à confirmation."
        );
    }

    /**
     * Consumes the pending entry even on failure, so a dimension mismatch forces a new
     * prepareAnchor. On success, the port gets its own copy of the anchor position and the preview
     * is reverted after the save.
     */
    public static ResetResult confirmAnchor(class_3222 player) {
        PendingAnchor pending = PENDING_ANCHORS.remove(player.method_5667());
        if (pending == null) {
            return new ResetResult(false, "Aucune ancre de bateau n'attend de confirmation.");
        }
        // Confirming from another dimension would store coordinates that belong to a different
        // world than the one recorded with them.
        if (!pending.dimension.equals(player.method_37908().method_27983().method_29177().toString())) {
            clearPlayerPreview(player);
            return new ResetResult(false,
                    "La dimension a changé. Recommencez le placement de l'ancre.");
        }
        BoatData data = load(player.method_5682());
        Port savedPort = port(data, pending.port);
        savedPort.dimension = pending.dimension;
        savedPort.anchor = copyStoredPos(pending.anchor);
        savedPort.rotation = pending.rotation;
        save(player.method_5682(), data);
        clearPlayerPreview(player);
        return new ResetResult(true, "Ancre du Port " + pending.port + " enregistrée.");
    }

    /**
     * The preview is reverted whether or not an anchor was pending; the result only reports
     * whether one was dropped.
     */
    public static ResetResult cancelAnchor(class_3222 player) {
        PendingAnchor pending = PENDING_ANCHORS.remove(player.method_5667());
        clearPlayerPreview(player);
        if (pending == null) {
            return new ResetResult(false, "Aucune ancre de bateau n'attend d'annulation.");
        }
        return new ResetResult(true,
                "Placement du Port " + pending.port + " annulé. L'ancre précédente est conservée."
        );
    }

    /**
     * Accepts only the four right angles as written. For example 45 or -90 returns false and saves
     * nothing, even though normalizeRotation would turn -90 into 270.
     */
    public static boolean setRotation(MinecraftServer server, String portName, int rotation) {
        if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
            return false;
        }
        BoatData data = load(server);
        port(data, portName).rotation = rotation;
        save(server, data);
        return true;
    }

    public static void setExpulsion(class_3222 player, String portName) {
        BoatData data = load(player.method_5682());
        Port port = port(data, portName);
        // Each setter that records a point also writes the player's dimension into the port. All
        // points of a port share one dimension field, so setting one point from another world
        // moves the whole port to that world.
        port.dimension = player.method_37908().method_27983().method_29177().toString();
        port.expulsion = StoredLookPos.of(player);
        save(player.method_5682(), data);
    }

    public static void setNpcPosition(class_3222 player, String portName) {
        BoatData data = load(player.method_5682());
        Port port = port(data, portName);
        port.dimension = player.method_37908().method_27983().method_29177().toString();
        port.npc = StoredLookPos.of(player);
        save(player.method_5682(), data);
    }

    public static void setZonePoint(class_3222 player, String portName, int point) {
        BoatData data = load(player.method_5682());
        Port port = port(data, portName);
        port.dimension = player.method_37908().method_27983().method_29177().toString();
        // Point 1 sets the first corner; any other value sets the second.
        if (point == 1) {
            port.zoneFirst = StoredPos.of(player.method_24515());
        } else {
            port.zoneSecond = StoredPos.of(player.method_24515());
        }
        save(player.method_5682(), data);
    }

    public static void setWaterPoint(class_3222 player, String portName, int point) {
        BoatData data = load(player.method_5682());
        Port port = port(data, portName);
        port.dimension = player.method_37908().method_27983().method_29177().toString();
        if (point == 1) {
            port.waterFirst = StoredPos.of(player.method_24515());
        } else {
            port.waterSecond = StoredPos.of(player.method_24515());
        }
        save(player.method_5682(), data);
    }

    /**
     * Removes any water still standing from earlier fills before forgetting the corners. The new
     * unset positions make hasWaterZone false, so later departures skip the fill step. It always
     * returns true.
     */
    public static boolean clearWaterSelection(MinecraftServer server, String portName) {
        BoatData data = load(server);
        Port port = port(data, portName);
        class_3218 level = world(server, port.dimension);
        if (level != null) {
            clearTemporaryWater(level, port);
        }
        port.waterFirst = new StoredPos();
        port.waterSecond = new StoredPos();
        save(server, data);
        return true;
    }

    public static int addArrival(class_3222 player, String portName) {
        BoatData data = load(player.method_5682());
        Port port = port(data, portName);
        port.dimension = player.method_37908().method_27983().method_29177().toString();
        StoredLookPos point = StoredLookPos.of(player);
        // Ids grow from nextArrivalId and are never reused after removeArrival; Port.normalize
        // raises the counter above the largest stored id after loading.
        point.id = port.nextArrivalId++;
        port.arrivals.add(point);
        save(player.method_5682(), data);
        return point.id;
    }

    public static boolean removeArrival(MinecraftServer server, String portName, int id) {
        BoatData data = load(server);
        Port port = port(data, portName);
        // Removes every arrival point with that id. The file is saved only when something was
        // removed.
        boolean removed = port.arrivals.removeIf(point -> point.id == id);
        if (removed) {
            save(server, data);
        }
        return removed;
    }

    public static int clearArrivals(MinecraftServer server, String portName) {
        BoatData data = load(server);
        Port port = port(data, portName);
        int count = port.arrivals.size();
        port.arrivals.clear();
        save(server, data);
        return count;
    }

    public static List<StoredLookPos> arrivals(MinecraftServer server, String portName) {
        // Returns an unmodifiable copy, so callers cannot change the stored list.
        return List.copyOf(port(load(server), portName).arrivals);
    }

    public static void setBellRadius(MinecraftServer server, int radius) {
        BoatData data = load(server);
        // Clamped to 4 to 128: 200 becomes 128, and 1 becomes 4.
        data.arrivalBellRadius = Math.max(4, Math.min(128, radius));
        save(server, data);
    }

    public static String structureSummary(MinecraftServer server, String portName) {
        BoatData data = load(server);
        BoatSnapshot snapshot = data.snapshot(portName);
        if (snapshot == null || snapshot.blocks == null || snapshot.blocks.isEmpty()) {
            return "Aucune structure enregistrée pour le Port " + normalizedPort(portName) + ".";
        }
        return "Structure du Port " + normalizedPort(portName) + " : "
                + snapshot.blocks.size() + " bloc(s), volume "
                + snapshot.sizeX + " x " + snapshot.sizeY + " x " + snapshot.sizeZ + ".";
    }

    public static String waterSummary(MinecraftServer server, String portName) {
        Port port = port(load(server), portName);
        if (!port.hasWaterZone()) {
            return "Aucune zone d'eau enregistrée pour le Port " + normalizedPort(portName) + ".";
        }
        return "Zone d'eau du Port " + normalizedPort(portName) + " : "
                + port.waterFirst.text() + " jusqu'à " + port.waterSecond.text() + ".";
    }

    /**
     * Stores a camera point under any index. cameraPath reads only indexes 1 to 5, so points under
     * other indexes are saved but never used for a crossing.
     */
    public static void setCamera(class_3222 player, Direction direction, int index) {
        BoatData data = load(player.method_5682());
        CameraPoint point = CameraPoint.of(player);
        point.dimension = player.method_37908().method_27983().method_29177().toString();
        data.cameras(direction).put(index, point);
        save(player.method_5682(), data);
    }

    /**
     * Returns null without saving when MAX_SCHEDULES is reached. The tick goes through
     * normalizeTick, so -1,000 becomes 23,000.
     */
    public static Schedule addSchedule(MinecraftServer server, int tick, Direction direction) {
        BoatData data = load(server);
        if (data.schedules.size() >= MAX_SCHEDULES) {
            return null;
        }
        Schedule schedule = new Schedule();
        schedule.id = data.nextScheduleId++;
        schedule.tick = normalizeTick(tick);
        schedule.direction = direction.name();
        schedule.enabled = true;
        data.schedules.add(schedule);
        save(server, data);
        return schedule;
    }

    /**
     * Changes only the time, keeping the direction.
     */
    public static boolean modifySchedule(MinecraftServer server, int id, int tick) {
        return modifySchedule(server, id, tick, null);
    }

    public static boolean modifySchedule(MinecraftServer server, int id, int tick, Direction direction) {
        BoatData data = load(server);
        Schedule schedule = schedule(data, id);
        if (schedule == null) {
            return false;
        }
        schedule.tick = normalizeTick(tick);
        if (direction != null) {
            schedule.direction = direction.name();
        }
        // Resetting the trigger marker lets a schedule moved later in the same day fire again that
        // day, instead of being blocked by the earlier firing.
        schedule.lastTriggeredDay = Long.MIN_VALUE;
        save(server, data);
        return true;
    }

    public static void setTravelDuration(MinecraftServer server, int seconds) {
        BoatData data = load(server);
        // The seconds are multiplied in long, and anything under 5 seconds is raised to 5,000 ms:
        // 3 gives 5,000 ms, and 45 gives 45,000 ms.
        data.travelDurationMillis = Math.max(5_000L, seconds * 1_000L);
        save(server, data);
    }

    /**
     * Unmodifiable copy of the stored list.
     */
    public static List<Schedule> schedules(MinecraftServer server) {
        return List.copyOf(load(server).schedules);
    }

    public static boolean setScheduleEnabled(MinecraftServer server, int id, boolean enabled) {
        BoatData data = load(server);
        Schedule schedule = schedule(data, id);
        if (schedule == null) {
            return false;
        }
        schedule.enabled = enabled;
        save(server, data);
        return true;
    }

    public static boolean deleteSchedule(MinecraftServer server, int id) {
        BoatData data = load(server);
        boolean removed = data.schedules.removeIf(schedule -> schedule.id == id);
        if (removed) {
            save(server, data);
        }
        return removed;
    }

    public static StartResult depart(MinecraftServer server, Direction direction, boolean force) {
        // A manual departure gets a random id and the current overworld day, found by dividing the
        // full time by 24,000: a full time of 50,500 is day 2.
        return depart(server, direction, force, "manual:" + UUID.randomUUID(),
                Math.floorDiv(server.method_30002().method_8532(), 24_000L));
    }

    // day is the day tickets must bear: the current one, or the day of a scheduled departure id.
    public static StartResult depart(MinecraftServer server,
                                     Direction direction,
                                     boolean force,
                                     String departureId,
                                     long day) {
        // Checks the snapshots, the ports, the camera path and the worlds before changing
        // anything. It saves the transaction at PREPARING, prepares the travelers, removes the
        // source boat and queues the water fill. The rest of the crossing is driven by tick.
        BoatData data = load(server);
        BoatSnapshot sourceSnapshot = data.snapshot(expectedPort(direction));
        BoatSnapshot destinationSnapshot = data.snapshot(destinationPort(direction));
        // Both snapshots are needed: the source one tells which positions to clear at the
        // departure port, and the destination one, which may differ after copySnapshot or a
        // separate capture, is built at the arrival port.
        if (sourceSnapshot == null || sourceSnapshot.blocks == null || sourceSnapshot.blocks.isEmpty()
                || destinationSnapshot == null || destinationSnapshot.blocks == null
                || destinationSnapshot.blocks.isEmpty()) {
            return StartResult.error("Aucun bateau n'a été enregistré.");
        }
        // Only one non-terminal transaction can exist; it lives in the single data.transaction
        // field.
        if (data.transaction != null && !data.transaction.isTerminal()) {
            return StartResult.error("Un transfert est déjà en cours : " + data.transaction.stage + ".");
        }

        Port source = direction == Direction.A_TO_B ? data.portA : data.portB;
        Port destination = direction == Direction.A_TO_B ? data.portB : data.portA;
        String expected = direction == Direction.A_TO_B ? "A" : "B";
        // force skips this position check, and collectTravelers then skips the ticket checks as
        // well.
        if (!force && !expected.equals(data.currentPort)) {
            return StartResult.error("Le bateau n'est pas présent au Port " + expected + ".");
        }
        if (!source.isComplete() || !destination.isComplete()) {
            return StartResult.error("Les deux ports doivent avoir une ancre, une zone et un point d'expulsion.");
        }
        List<CameraPoint> cameraPath = cameraPath(server, data, direction);
        // cameraPath returns either exactly five points or an empty list, so any size other than 5
        // means the path is unusable.
        if (cameraPath.size() != 5) {
            return StartResult.error("La cinématique doit posséder cinq points de caméra valides avant le départ.");
        }

        class_3218 sourceWorld = world(server, source.dimension);
        class_3218 destinationWorld = world(server, destination.dimension);
        if (sourceWorld == null || destinationWorld == null) {
            return StartResult.error("La dimension d'un port est introuvable.");
        }

        Transaction transaction = new Transaction();
        transaction.id = UUID.randomUUID().toString();
        transaction.departureId = departureId == null || departureId.isBlank()
                ? "manual:" + transaction.id
                : departureId;
        transaction.direction = direction.name();
        transaction.stage = "PREPARING";
        transaction.startedAt = System.currentTimeMillis();
        // arrivalAt is at least 5,000 ms after the start, even if the stored duration is smaller.
        transaction.arrivalAt = transaction.startedAt + Math.max(5_000L, data.travelDurationMillis);

        TravelerCollection collection = collectTravelers(
                server,
                source,
                direction,
                transaction.departureId,
                transaction.id,
                day,
                force
        );
        transaction.travelers = collection.travelers();
        data.transaction = transaction;
        data.lastTransactionStage = transaction.stage;
        // The transaction is saved at PREPARING with every traveler still unprepared. If the
        // server stops before they are moved, recover sees the unprepared travelers and cancels
        // instead of resuming.
        save(server, data);

        try {
            // A traveler who went offline between collection and this loop is left unprepared;
            // prepareTraveler records each player's state before changing the player.
            for (Traveler traveler : transaction.travelers) {
                class_3222 player = server.method_3760().method_14602(UUID.fromString(traveler.uuid));
                if (player != null) {
                    prepareTraveler(server, data, player, sourceWorld, traveler, cameraPath.get(0));
                }
            }
            // The source boat is cleared at once, while the water fill only starts here and
            // continues in batches on later ticks.
            removeStructure(sourceWorld, sourceSnapshot, source);
            beginWaterFill(data, transaction, expectedPort(direction), source);
            // Saving at this point stores the stage set by beginWaterFill, either
            // FILLING_SOURCE_WATER or SOURCE_REMOVED when the port has no water zone.
            data.currentPort = "TRAVELLING";
            data.lastTransactionStage = transaction.stage;
            save(server, data);
            notifyTravelers(server, transaction, "La traversée commence.");
            startCinematic(server, transaction, cameraPath);
            return StartResult.success(transaction.travelers.size(), collection.expelled());
        } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.error("Impossible de démarrer la traversée {}.", transaction.id, exception);
            failTravel(server, data, "La traversée a été annulée avant le départ.");
            return StartResult.error("La traversée n'a pas pu démarrer sans risque.");
        }
    }

    /**
     * Called once per server tick. Bell pulses and previews run on every tick, water batches on
     * every second tick, and schedules, arrivals and traveler enforcement on every tenth tick. One
     * loaded BoatData is shared by the steps of a tick.
     */
    public static void tick(MinecraftServer server) {
        processBellPulses(server);
        processPortPreviews(server);
        BoatData data = load(server);
        if (data.waterOperation != null) {
            waterTickCounter++;
            if (waterTickCounter >= 2) {
                waterTickCounter = 0;
                // The timing feeds only the debug message below; 50 ms is one tick at 20 ticks per
                // second.
                long startedAt = System.nanoTime();
                try {
                    processWaterOperation(server, data);
                } catch (RuntimeException exception) {
                    RenrenixRpMod.LOGGER.error("Échec du traitement progressif de l'eau du bateau.", exception);
                    failTravel(server, data, "Une erreur a interrompu la traversée.");
                } finally {
                    long durationMillis = (System.nanoTime() - startedAt) / 1_000_000L;
                    if (durationMillis > 50L && RenrenixRpMod.LOGGER.isDebugEnabled()) {
                        RenrenixRpMod.LOGGER.debug(
                                "Un lot d'eau du bateau a demandé {} ms (étape {}).",
                                durationMillis,
                                data.transaction == null ? "aucune" : data.transaction.stage
                        );
                    }
                }
            }
        } else {
            waterTickCounter = 0;
        }
        tickCounter++;
        if (tickCounter < 10) {
            return;
        }
        tickCounter = 0;
        processSchedules(server, data);

        // Once arrivalAt has passed, travelers still owed an arrival are moved first, then
        // recoverOrComplete advances the structure stages. This repeats every tenth tick until the
        // stage is terminal, so travelers can arrive while destination water work is still
        // running.
        if (data.transaction != null
                && !data.transaction.isTerminal()
                && System.currentTimeMillis() >= data.transaction.arrivalAt) {
            try {
                completeTravelerArrivals(server, data, data.transaction);
                recoverOrComplete(server, data);
            } catch (RuntimeException exception) {
                RenrenixRpMod.LOGGER.error("Échec irrécupérable de la traversée {}.",
                        data.transaction.id, exception);
                failTravel(server, data, "Une erreur a interrompu la traversée.");
            }
        }
        // Runs every tenth tick whether or not arrival is due; it returns early when no crossing
        // needs players pinned.
        enforceTravelers(server, data);
    }

    /**
     * Handles a non-terminal crossing found in the file. A crossing still at PREPARING with any
     * unprepared traveler is failed, because some players may never have been moved. Any other
     * crossing is given an arrival time no more than 2 seconds away, so the next tick passes
     * resume it.
     */
    public static void recover(MinecraftServer server) {
        BoatData data = load(server);
        if (data.transaction == null || data.transaction.isTerminal()) {
            return;
        }

        RenrenixRpMod.LOGGER.warn("Reprise du transfert de bateau {} à l'étape {}.",
                data.transaction.id, data.transaction.stage);
        // Unprepared travelers at PREPARING are still at the boarding zone. Failing the crossing
        // releases their reservations and rebuilds the source boat instead of carrying them
        // without saved state.
        if ("PREPARING".equals(data.transaction.stage)
                && data.transaction.travelers.stream().anyMatch(traveler -> !traveler.isPrepared())) {
            failTravel(server, data,
                    "La traversée interrompue avant le départ a été annulée.");
            return;
        }

        // Resume arrival handling shortly after a restart instead of waiting a full voyage.
        data.transaction.arrivalAt = Math.min(
                data.transaction.arrivalAt,
                System.currentTimeMillis() + 2_000L
        );
        save(server, data);
    }

    /**
     * Finishes anything owed to a player who joins. A pending entry either returns the player to
     * the saved previous position and frees the ticket, or completes the crossing. For an active
     * crossing whose arrival time has passed, the player is moved at once; before that time,
     * enforceTravelers keeps holding them on the camera path.
     */
    public static void handleJoin(class_3222 player) {
        BoatData data = load(player.method_5682());
        PendingArrival pending = data.pendingArrivals.get(player.method_5845());
        if (pending != null) {
            // restorePrevious is set by cancelActiveTravel and markPendingForRestoration. Without
            // it, the entry came from completeTravelerArrivals and the player still has to be
            // delivered.
            if (pending.restorePrevious) {
                restorePreviousPosition(player.method_5682(), player, pending.traveler);
                BoatTicketManager.releaseReservation(
                        player.method_5682(),
                        pending.traveler.ticketId,
                        pending.travelId
                );
                data.pendingArrivals.remove(player.method_5845());
                save(player.method_5682(), data);
                player.method_7353(RpText.info(
                        "La traversée interrompue a été annulée et votre billet a été libéré."
                ), false);
            } else {
                // The entry is removed only when moveTraveler succeeds; it fails when the
                // destination world cannot be resolved, and then the next join tries again.
                if (moveTraveler(player.method_5682(), data, pending.traveler,
                        Direction.parse(pending.direction), pending.travelId)) {
                    data.pendingArrivals.remove(player.method_5845());
                    save(player.method_5682(), data);
                    player.method_7353(
                            RpText.success("Votre traversée a été restaurée après votre reconnexion."),
                            false
                    );
                }
            }
            NameTagManager.sync(player.method_5682());
            return;
        }
        if (data.transaction == null || data.transaction.isTerminal()) {
            return;
        }
        Traveler traveler = data.transaction.traveler(player.method_5845());
        // Travelers already handled, or joining before arrivalAt, are left to the normal tick
        // flow.
        if (traveler == null || traveler.arrivalHandled || System.currentTimeMillis() < data.transaction.arrivalAt) {
            return;
        }
        if (moveTraveler(player.method_5682(), data, traveler,
                Direction.parse(data.transaction.direction), data.transaction.id)) {
            traveler.arrivalHandled = true;
            save(player.method_5682(), data);
            NameTagManager.sync(player.method_5682());
        }
    }

    /**
     * True while the player is owed a restoration or an arrival. Entries created by
     * completeTravelerArrivals already carry arrivalHandled, so among pending entries only those
     * from cancelActiveTravel count here.
     */
    public static boolean isTraveling(class_3222 player) {
        if (player == null || player.method_5682() == null) {
            return false;
        }
        BoatData data = load(player.method_5682());
        String uuid = player.method_5845();
        PendingArrival pending = data.pendingArrivals.get(uuid);
        if (pending != null && pending.traveler != null && !pending.traveler.arrivalHandled) {
            return true;
        }
        if (data.transaction == null || data.transaction.isTerminal()) {
            return false;
        }
        Traveler traveler = data.transaction.traveler(uuid);
        return traveler != null && !traveler.arrivalHandled;
    }

    /**
     * Clears the in-memory state only. Fake preview blocks already shown to clients are not
     * resent, and unconfirmed anchors are forgotten.
     */
    public static void clearRuntime() {
        tickCounter = 0;
        waterTickCounter = 0;
        BELL_PULSES.clear();
        TEMPORARY_WATER_INDEXES.clear();
        PORT_PREVIEWS.clear();
        PENDING_ANCHORS.clear();
    }

    /**
     * Shows the boat at the stored anchor for 400 ticks. The player must stand in the port's
     * dimension, because the fake blocks go to the player's current world and restorePortPreview
     * compares dimensions before reverting them.
     */
    public static ResetResult previewPort(class_3222 player, String portName) {
        BoatData data = load(player.method_5682());
        String normalized = normalizedPort(portName);
        Port port = port(data, normalized);
        BoatSnapshot snapshot = data.snapshot(normalized);
        if (snapshot == null || snapshot.blocks == null || snapshot.blocks.isEmpty()) {
            return new ResetResult(false, "La structure du Port " + normalized + " n'est pas enregistrée.");
        }
        if (port == null || !port.hasAnchor()) {
            return new ResetResult(false, "L'ancre du Port " + normalized + " n'est pas configurée.");
        }
        String playerDimension = player.method_37908().method_27983().method_29177().toString();
        if (!playerDimension.equals(port.dimension)) {
            return new ResetResult(false,
                    "Placez-vous dans la dimension du Port " + normalized + ".");
        }
        // Starting a plain preview also abandons an unconfirmed anchor, since the new preview
        // replaces the one that showed it.
        PENDING_ANCHORS.remove(player.method_5667());
        clearPlayerPreview(player);
        return showPortPreview(player, normalized, snapshot, port, PORT_PREVIEW_DURATION_TICKS);
    }

    private static ResetResult showPortPreview(class_3222 player,
                                               String normalized,
                                               BoatSnapshot snapshot,
                                               Port port,
                                               int durationTicks) {
        // The stride keeps the preview near PORT_PREVIEW_MAX_BLOCKS: 12,000 blocks give a stride
        // of 1, while 12,001 give a stride of 2 and about 6,001 blocks shown.
        int stride = Math.max(1, (int) Math.ceil(snapshot.blocks.size() / (double) PORT_PREVIEW_MAX_BLOCKS));
        List<PreviewBlock> blocks = new ArrayList<>();
        for (int index = 0; index < snapshot.blocks.size(); index += stride) {
            StoredBlock stored = snapshot.blocks.get(index);
            // Blocks go through storedBlockState and transformedPos, the same path as
            // placeStructure, so the preview matches the port's rotation; unknown ids come back
            // null and are skipped.
            class_2680 state = storedBlockState(stored, port.rotation);
            if (state == null || state.method_26215()) {
                continue;
            }
            blocks.add(new PreviewBlock(transformedPos(port, stored.x, stored.y, stored.z), state));
        }
        if (blocks.isEmpty()) {
            return new ResetResult(false,
                    "La structure du Port " + normalized + " ne contient aucun bloc visible.");
        }
        PortPreview preview = new PortPreview(port.dimension, blocks, durationTicks);
        // The preview is stored before the packets are sent, so processPortPreviews and
        // clearPlayerPreview can always revert it.
        PORT_PREVIEWS.put(player.method_5667(), preview);
        showPortPreview(player, preview);
        // Converts ticks to seconds at 20 per tick second, minimum 1: 400 gives 20, and 1,200
        // gives 60.
        int seconds = Math.max(1, durationTicks / 20);
        return new ResetResult(true,
                "Aperçu fantôme du bateau au Port " + normalized + " affiché pendant "
                        + seconds + " secondes sans modifier le monde.");
    }

    /**
     * Aborts an active crossing through failTravel. With none active, it only drops a leftover
     * water operation without touching the world.
     */
    public static ResetResult resetActiveDeparture(MinecraftServer server) {
        BoatData data = load(server);
        if (data.transaction == null || data.transaction.isTerminal()) {
            if (data.waterOperation != null) {
                clearWaterOperation(data);
                save(server, data);
            }
            return new ResetResult(false, "Aucun départ actif ne doit être réinitialisé.");
        }
        // The stage is read first because failTravel rewrites it to FAILED.
        String stage = data.transaction.stage;
        failTravel(server, data, "La traversée a été interrompue par l'administration.");
        return new ResetResult(true,
                "Départ réinitialisé depuis l'étape " + stage
                        + ". Le bateau a été restauré à son port de départ."
        );
    }

    /**
     * Runs every tick. A preview is dropped when its player is offline, and reverted when the
     * player changed dimension or the countdown ran out; an anchor waiting on that preview expires
     * with it.
     */
    private static void processPortPreviews(MinecraftServer server) {
        Iterator<Map.Entry<UUID, PortPreview>> iterator = PORT_PREVIEWS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PortPreview> entry = iterator.next();
            PortPreview preview = entry.getValue();
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            if (player == null) {
                PENDING_ANCHORS.remove(entry.getKey());
                iterator.remove();
                continue;
            }
            String dimension = player.method_37908().method_27983().method_29177().toString();
            // When the dimension differs, the countdown is not decremented because of the
            // short-circuit, which does not matter since the entry is removed either way.
            if (!preview.dimension.equals(dimension) || --preview.remainingTicks <= 0) {
                restorePortPreview(player, preview);
                // The expiry message is sent only when an anchor was waiting; a plain preview ends
                // silently.
                PendingAnchor pending = PENDING_ANCHORS.remove(entry.getKey());
                if (pending != null) {
                    player.method_7353(RpText.info(
                            "Le placement provisoire du Port " + pending.port
                                    + " a expiré. L'ancre précédente est conservée."
                    ), false);
                }
                iterator.remove();
            }
        }
    }

    private static void clearPlayerPreview(class_3222 player) {
        PortPreview previous = PORT_PREVIEWS.remove(player.method_5667());
        if (previous != null) {
            restorePortPreview(player, previous);
        }
    }

    private static StoredPos copyStoredPos(StoredPos source) {
        StoredPos copy = new StoredPos();
        // Copies the set flag as well, so an unset anchor stays unset in the copy.
        copy.set = source.set;
        copy.x = source.x;
        copy.y = source.y;
        copy.z = source.z;
        return copy;
    }

    /**
     * Sends one class_2626 packet per preview block with the preview state. Only the client's view
     * changes; the server world is never written.
     */
    private static void showPortPreview(class_3222 player, PortPreview preview) {
        for (PreviewBlock block : preview.blocks) {
            player.field_13987.method_14364(new class_2626(block.pos, block.state));
        }
    }

    /**
     * Resends the server's real state at each preview position. This is skipped when the player is
     * in another dimension, because the positions belong to the preview's world.
     */
    private static void restorePortPreview(class_3222 player, PortPreview preview) {
        String dimension = player.method_37908().method_27983().method_29177().toString();
        if (!preview.dimension.equals(dimension)) {
            return;
        }
        class_3218 level = player.method_51469();
        for (PreviewBlock block : preview.blocks) {
            player.field_13987.method_14364(
                    new class_2626(block.pos, level.method_8320(block.pos))
            );
        }
    }

    /**
     * Builds the status text from the stored snapshots, current port, transaction stage and the
     * two port summaries.
     */
    public static class_2561 summary(MinecraftServer server) {
        BoatData data = load(server);
        String snapshotA = snapshotSummary(data.snapshotA);
        String snapshotB = snapshotSummary(data.snapshotB);
        String transfer = data.transaction == null ? "Aucun" : data.transaction.stage;
        return RpText.header("Bateau-navette")
                .method_10852(class_2561.method_43470("\nStructure A : " + snapshotA).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("\nStructure B : " + snapshotB).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("\nPosition : " + data.currentPort).method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470("\nTransfert : " + transfer).method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470("\nPort A : " + data.portA.summary()).method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470("\nPort B : " + data.portB.summary()).method_27692(class_124.field_1080));
    }

    public static int activeCrossingCount(MinecraftServer server) {
        Transaction transaction = load(server).transaction;
        // At most one crossing can be active, so this is 0 or 1.
        return transaction == null || transaction.isTerminal() ? 0 : 1;
    }

    public static int activeTravelerCount(MinecraftServer server) {
        Transaction transaction = load(server).transaction;
        return transaction == null || transaction.isTerminal() || transaction.travelers == null
                ? 0
                : transaction.travelers.size();
    }

    /**
     * Advances a crossing whose arrival time has passed, one step per call. A branch that starts a
     * water operation returns and lets the batches move the stage; the later branches fall through
     * into each other. For example, once the destination water is cleared, a single call places
     * the boat, moves the players and completes the crossing.
     */
    private static void recoverOrComplete(MinecraftServer server, BoatData data) {
        Transaction transaction = data.transaction;
        Direction direction = Direction.parse(transaction.direction);
        Port source = direction == Direction.A_TO_B ? data.portA : data.portB;
        Port destination = direction == Direction.A_TO_B ? data.portB : data.portA;
        BoatSnapshot sourceSnapshot = data.snapshot(expectedPort(direction));
        BoatSnapshot destinationSnapshot = data.snapshot(destinationPort(direction));
        class_3218 sourceWorld = world(server, source.dimension);
        class_3218 destinationWorld = world(server, destination.dimension);
        // Missing worlds or snapshots cannot be resumed, so the crossing is failed and rolled
        // back.
        if (sourceWorld == null || destinationWorld == null || sourceSnapshot == null || destinationSnapshot == null) {
            RenrenixRpMod.LOGGER.error("Impossible de reprendre le bateau {} : port ou snapshot absent.", transaction.id);
            failTravel(server, data, "La traversée a été annulée : sa configuration est incomplète.");
            return;
        }

        // The source may not have been cleared yet. removeStructure only writes air, so running it
        // again on already-cleared positions changes nothing.
        if ("PREPARING".equals(transaction.stage) || "RECOVERY".equals(transaction.stage)) {
            removeStructure(sourceWorld, sourceSnapshot, source);
            beginWaterFill(data, transaction, expectedPort(direction), source);
            data.currentPort = "TRAVELLING";
            saveStage(server, data);
            return;
        }

        // While the fill runs, the batches move the stage; an operation missing here is started
        // again.
        if ("FILLING_SOURCE_WATER".equals(transaction.stage)) {
            if (data.waterOperation == null) {
                beginWaterFill(data, transaction, expectedPort(direction), source);
                saveStage(server, data);
            }
            return;
        }

        // Clears the source again and starts removing temporary water that would overlap the
        // destination boat. That water was left there when the boat last departed from the
        // destination port.
        if ("SOURCE_REMOVED".equals(transaction.stage)) {
            removeStructure(sourceWorld, sourceSnapshot, source);
            beginConflictingWaterClear(data, transaction, destinationPort(direction),
                    destinationSnapshot, destination);
            saveStage(server, data);
            return;
        }

        // Waits for the clearing batches, restarting the operation when it has disappeared.
        if ("CLEARING_DESTINATION_WATER".equals(transaction.stage)) {
            if (data.waterOperation == null) {
                beginConflictingWaterClear(data, transaction, destinationPort(direction),
                        destinationSnapshot, destination);
                saveStage(server, data);
            }
            return;
        }

        if ("DESTINATION_WATER_CLEARED".equals(transaction.stage)) {
            placeStructure(destinationWorld, destinationSnapshot, destination);
            transaction.stage = "DESTINATION_PLACED";
            saveStage(server, data);
        }

        // The crossing stays at DESTINATION_PLACED while any traveler could not be moved, and
        // every later pass retries them.
        if ("DESTINATION_PLACED".equals(transaction.stage)) {
            completeTravelerArrivals(server, data, transaction);
            if (!allArrivalsHandled(transaction)) {
                return;
            }
            transaction.stage = "PLAYERS_MOVED";
            saveStage(server, data);
        }

        // The boat now counts as docked at the destination, and the arrival bells are queued
        // there.
        if ("PLAYERS_MOVED".equals(transaction.stage)) {
            data.currentPort = direction == Direction.A_TO_B ? "B" : "A";
            transaction.stage = "COMPLETED";
            transaction.completedAt = System.currentTimeMillis();
            data.lastTransactionStage = "COMPLETED";
            scheduleArrivalBells(server, data, destination);
            save(server, data);
        }
    }

    /**
     * Offline travelers get a PendingArrival and are marked handled, so the crossing can complete
     * without them; handleJoin finishes their arrival. Online travelers are moved, and their stale
     * pending entry is removed. The file is saved once if anything changed.
     */
    private static void completeTravelerArrivals(MinecraftServer server,
                                                 BoatData data,
                                                 Transaction transaction) {
        Direction direction = Direction.parse(transaction.direction);
        boolean changed = false;
        for (Traveler traveler : transaction.travelers) {
            if (traveler.arrivalHandled) {
                continue;
            }
            class_3222 player = server.method_3760().method_14602(UUID.fromString(traveler.uuid));
            if (player == null) {
                PendingArrival pending = new PendingArrival();
                pending.direction = transaction.direction;
                pending.travelId = transaction.id;
                pending.traveler = traveler;
                data.pendingArrivals.put(traveler.uuid, pending);
                traveler.arrivalHandled = true;
                changed = true;
                continue;
            }
            if (moveTraveler(server, data, traveler, direction, transaction.id)) {
                traveler.arrivalHandled = true;
                data.pendingArrivals.remove(traveler.uuid);
                changed = true;
            }
        }
        if (changed) {
            save(server, data);
            NameTagManager.sync(server);
        }
    }

    private static boolean allArrivalsHandled(Transaction transaction) {
        return transaction.travelers.stream().allMatch(traveler -> traveler.arrivalHandled);
    }

    private static void saveStage(MinecraftServer server, BoatData data) {
        data.lastTransactionStage = data.transaction.stage;
        save(server, data);
    }

    private static TravelerCollection collectTravelers(MinecraftServer server,
                                                       Port source,
                                                       Direction direction,
                                                       String departureId,
                                                       String travelId,
                                                       long day,
                                                       boolean force) {
        class_3218 world = world(server, source.dimension);
        // Without a resolvable world or a complete boarding zone, nobody is carried and nobody is
        // expelled.
        if (world == null || !source.hasZone()) {
            return new TravelerCollection(List.of(), 0);
        }
        // The whole-block zone grows 0.35 on X and Z and 1.0 on Y. Corners (10,64,10) and
        // (12,66,12) give the box 10–13 by 64–67, widened to 9.65–13.35 by 63–68.
        class_238 zone = source.zoneBox().method_1009(0.35, 1.0, 0.35);
        List<Traveler> travelers = new ArrayList<>();
        int expelled = 0;
        // The day is the one of the departure id for a scheduled departure, else the current
        // overworld day.
        for (class_3222 player : world.method_18766(candidate -> zone.method_1006(candidate.method_19538()))) {
            String reservedTicketId = "";
            // A forced departure reserves no ticket, so ticketId stays empty and no one is
            // expelled.
            if (!force) {
                BoatTicketManager.ValidationResult validation = BoatTicketManager.reserveForDeparture(
                        player,
                        direction,
                        departureId,
                        day,
                        travelId
                );
                // Players who fail the ticket check are sent to the expulsion point and are left
                // out of the crossing.
                if (!validation.valid()) {
                    expelTraveler(player, world, source, validation.message());
                    expelled++;
                    continue;
                }
                reservedTicketId = validation.ticketId();
            }
            Traveler traveler = new Traveler();
            traveler.uuid = player.method_5845();
            traveler.ticketId = reservedTicketId;
            traveler.prepared = Boolean.FALSE;
            // Stored relative to the source anchor, not as absolute coordinates.
            traveler.x = player.method_23317() - source.anchor.x;
            traveler.y = player.method_23318() - source.anchor.y;
            traveler.z = player.method_23321() - source.anchor.z;
            traveler.yaw = player.method_36454();
            traveler.pitch = player.method_36455();
            travelers.add(traveler);
        }
        // Sorting by uuid string makes arrival indexes independent of world iteration order.
        // arrivalFor cycles through arrival points with them: five travelers and two points give
        // points 0, 1, 0, 1, 0.
        travelers.sort(Comparator.comparing(value -> value.uuid));
        for (int index = 0; index < travelers.size(); index++) {
            travelers.get(index).arrivalIndex = index;
        }
        return new TravelerCollection(travelers, expelled);
    }

    private static void expelTraveler(class_3222 player,
                                      class_3218 world,
                                      Port source,
                                      String message) {
        // safePortPoint may shift the expulsion point to a nearby safe spot, or replace it when it
        // lies too far from the anchor.
        StoredLookPos point = safePortPoint(world, source, source.expulsion);
        // Each teleport in this class is preceded by a grantTravelPosition for the same world and
        // coordinates; +0.5 centres the player on the block.
        grantTravelPosition(player, "renrenix_rp:boat_expel",
                world, point.x + 0.5, point.y, point.z + 0.5, 2_000L);
        player.method_14251(world, point.x + 0.5, point.y, point.z + 0.5, point.yaw, point.pitch);
        player.method_7353(RpText.error(message), false);
        world.method_8396(
                null,
                player.method_24515(),
                class_3417.field_14624.comp_349(),
                class_3419.field_15248,
                0.7F,
                0.8F
        );
    }

    /**
     * Returns false only when the player is offline or the destination world cannot be resolved.
     * Otherwise it teleports to the traveler's arrival point, restores the saved player state,
     * stops the client cinematic, handles the ticket, and returns true even if the ticket could
     * not be removed.
     */
    private static boolean moveTraveler(MinecraftServer server,
                                        BoatData data,
                                        Traveler traveler,
                                        Direction direction,
                                        String travelId) {
        class_3222 player = server.method_3760().method_14602(UUID.fromString(traveler.uuid));
        if (player == null) {
            return false;
        }
        Port source = direction == Direction.A_TO_B ? data.portA : data.portB;
        Port destination = direction == Direction.A_TO_B ? data.portB : data.portA;
        class_3218 world = world(server, destination.dimension);
        if (world == null) {
            return false;
        }
        StoredLookPos arrival = arrivalFor(world, destination, traveler.arrivalIndex);
        grantTravelPosition(player, "renrenix_rp:boat_arrival",
                world, arrival.x + 0.5, arrival.y, arrival.z + 0.5, 2_000L);
        player.method_14251(world, arrival.x + 0.5, arrival.y, arrival.z + 0.5, arrival.yaw, arrival.pitch);
        restoreTraveler(player, traveler);
        stopCinematic(player);
        boolean ticketRemoved = BoatTicketManager.finalizeArrival(
                player,
                traveler.ticketId,
                travelId
        );
        if (!ticketRemoved) {
            // Fall back to discarding any ticket held for this direction.
            ticketRemoved = BoatTicketManager.discardTicketsForDirection(player, direction);
        }
        if (ticketRemoved) {
            player.method_7353(RpText.info(
                    "Vous avez jeté votre ticket de traversée, car il avait expiré."
            ), true);
        } else if (traveler.ticketId != null && !traveler.ticketId.isBlank()) {
            // Logged only when a reservation existed; forced crossings carry an empty ticket id
            // and reach this branch silently.
            RenrenixRpMod.LOGGER.warn(
                    "Le ticket réservé du voyageur {} n'a pas pu être finalisé pour la traversée {}.",
                    traveler.uuid,
                    travelId
            );
        }
        player.method_7353(RpText.success("Vous êtes arrivé à destination."), false);
        return true;
    }

    /**
     * Records everything restoreTraveler and restorePreviousPosition need, then hands the traveler
     * to BoatTravelerPersistence.prepare before any change is made to the player. After that, the
     * player becomes an invisible, invulnerable, gravity-free spectator held at the first camera
     * point.
     */
    private static void prepareTraveler(MinecraftServer server,
                                        BoatData data,
                                        class_3222 player,
                                        class_3218 sourceWorld,
                                        Traveler traveler,
                                        CameraPoint firstCamera) {
        traveler.wasInvulnerable = player.method_5655();
        traveler.wasInvisible = player.method_5767();
        traveler.hadNoGravity = player.method_5740();
        traveler.previousDimension = player.method_37908().method_27983().method_29177().toString();
        traveler.previousX = player.method_23317();
        traveler.previousY = player.method_23318();
        traveler.previousZ = player.method_23321();
        traveler.previousYaw = player.method_36454();
        traveler.previousPitch = player.method_36455();
        // The game mode is kept by name, and gameMode maps it back; null or any unlisted name
        // falls to its default branch.
        traveler.previousGameMode = player.field_13974.method_14257().method_8381();
        class_1297 previousCamera = player.method_14242();
        // A camera entity is recorded only when the player was viewing through another entity; an
        // empty string means the player's own view.
        traveler.previousCameraUuid = previousCamera != null && previousCamera != player
                ? previousCamera.method_5845()
                : "";
        traveler.allowedFlying = player.method_31549().field_7478;
        traveler.wasFlying = player.method_31549().field_7479;
        traveler.holdDimension = firstCamera.dimension;
        // The hold position is the first camera point, centred with +0.5 on each axis;
        // enforceTravelers falls back to it when no interpolated position exists.
        traveler.holdX = firstCamera.x + 0.5;
        traveler.holdY = firstCamera.y + 0.5;
        traveler.holdZ = firstCamera.z + 0.5;
        BoatTravelerPersistence.prepare(file(server), GSON, data, traveler);

        // The travel capabilities are granted before the flags change, all under the source key
        // that restoreTraveler revokes at arrival.
        grantTravelState(player, 2_000L);
        player.method_5684(true);
        player.method_5648(true);
        player.method_5875(true);
        player.method_14224(player);
        player.method_7336(class_1934.field_9219);
        NameTagManager.sync(server);
        // The effect is added, for 12 ticks, only when the player does not already have it.
        if (!player.method_6059(class_1294.field_5919)) {
            player.method_6092(new class_1293(class_1294.field_5919, 12, 0, false, false, false));
        }
        player.method_18800(0.0, 0.0, 0.0);
        // If the camera's dimension cannot be resolved, the player is held in the source world at
        // the same coordinates.
        class_3218 cameraWorld = world(player.method_5682(), firstCamera.dimension);
        if (cameraWorld == null) {
            cameraWorld = sourceWorld;
        }
        grantTravelPosition(player, "renrenix_rp:boat_departure",
                cameraWorld, traveler.holdX, traveler.holdY, traveler.holdZ, 2_000L);
        player.method_14251(cameraWorld, traveler.holdX, traveler.holdY, traveler.holdZ,
                firstCamera.yaw, firstCamera.pitch);
    }

    /**
     * Undoes prepareTraveler's changes. The travel grants are revoked by their shared source key,
     * then the game mode, flags, flying abilities and camera come back from the saved values. A
     * short FORCED_MOVEMENT grant covers the player's current speed before velocity is zeroed.
     */
    private static void restoreTraveler(class_3222 player, Traveler traveler) {
        RenrenixSecurity.revokeSource(player, "renrenix_rp:boat_travel");
        player.method_7336(gameMode(traveler.previousGameMode));
        player.method_5684(traveler.wasInvulnerable);
        player.method_5648(traveler.wasInvisible);
        player.method_5875(traveler.hadNoGravity);
        RenrenixSecurity.grantScalar(player, SecurityCapability.FORCED_MOVEMENT,
                "renrenix_rp:boat_restore",
                player.method_18798().method_1033(), 1_000L);
        player.method_18800(0.0, 0.0, 0.0);
        player.method_31549().field_7478 = traveler.allowedFlying;
        player.method_31549().field_7479 = traveler.wasFlying;
        player.method_7355();
        restoreCamera(player, traveler);
        NameTagManager.sync(player.method_5682());
    }

    /**
     * Searches every loaded world for the entity the player was viewing through. A malformed uuid,
     * or an entity no longer found, leaves the player viewing through themself.
     */
    private static void restoreCamera(class_3222 player, Traveler traveler) {
        class_1297 camera = null;
        if (traveler.previousCameraUuid != null && !traveler.previousCameraUuid.isBlank()) {
            try {
                UUID cameraUuid = UUID.fromString(traveler.previousCameraUuid);
                for (class_3218 level : player.method_5682().method_3738()) {
                    camera = level.method_14190(cameraUuid);
                    if (camera != null) {
                        break;
                    }
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        player.method_14224(camera == null ? player : camera);
    }

    /**
     * Returns a traveler to the position saved at preparation. When that world cannot be resolved,
     * the player stays where they are, but their state and camera are still restored.
     */
    private static void restorePreviousPosition(MinecraftServer server,
                                                class_3222 player,
                                                Traveler traveler) {
        class_3218 previousWorld = world(server, traveler.previousDimension);
        if (previousWorld != null) {
            grantTravelPosition(player, "renrenix_rp:boat_rollback",
                    previousWorld, traveler.previousX, traveler.previousY, traveler.previousZ,
                    2_000L);
            player.method_14251(
                    previousWorld,
                    traveler.previousX,
                    traveler.previousY,
                    traveler.previousZ,
                    traveler.previousYaw,
                    traveler.previousPitch
            );
        }
        restoreTraveler(player, traveler);
        stopCinematic(player);
    }

    /**
     * Runs every tenth tick while travelers are in flight, stopping once the boat is placed at the
     * destination. Each unhandled online traveler is kept a spectator and pinned to the
     * interpolated camera position, or to the hold position when no five-point path exists.
     */
    private static void enforceTravelers(MinecraftServer server, BoatData data) {
        Transaction transaction = data.transaction;
        if (transaction == null
                || transaction.isTerminal()
                || "DESTINATION_PLACED".equals(transaction.stage)
                || "PLAYERS_MOVED".equals(transaction.stage)) {
            return;
        }
        Direction direction = Direction.parse(transaction.direction);
        List<CameraPoint> points = cameraPath(server, data, direction);
        CinematicPosition cinematic = cinematicPosition(
                points,
                transaction.startedAt,
                transaction.arrivalAt
        );
        for (Traveler traveler : transaction.travelers) {
            if (traveler.arrivalHandled) {
                continue;
            }
            class_3222 player = server.method_3760().method_14602(UUID.fromString(traveler.uuid));
            class_3218 holdWorld = cinematic == null
                    ? world(server, traveler.holdDimension)
                    : world(server, cinematic.dimension());
            if (player == null || holdWorld == null) {
                continue;
            }
            double targetX = cinematic == null ? traveler.holdX : cinematic.x();
            double targetY = cinematic == null ? traveler.holdY : cinematic.y();
            double targetZ = cinematic == null ? traveler.holdZ : cinematic.z();
            // Without a camera path, the player's own facing is kept, so only position is
            // enforced.
            float targetYaw = cinematic == null ? player.method_36454() : cinematic.yaw();
            float targetPitch = cinematic == null ? player.method_36455() : cinematic.pitch();

            grantTravelState(player, 1_000L);
            player.method_5684(true);
            player.method_5648(true);
            player.method_5875(true);
            if (player.field_13974.method_14257() != class_1934.field_9219) {
                player.method_7336(class_1934.field_9219);
            }
            player.method_18800(0.0, 0.0, 0.0);
            // The player is moved only when off by more than 0.04 squared distance (0.2 blocks),
            // or by more than 1 degree of wrapped yaw or of pitch, so small drifts do not cause a
            // teleport on every pass.
            if (player.method_37908() != holdWorld || player.method_5649(targetX, targetY, targetZ) > 0.04
                    || Math.abs(class_3532.method_15393(player.method_36454() - targetYaw)) > 1.0F
                    || Math.abs(player.method_36455() - targetPitch) > 1.0F) {
                // The chunk at the target is requested before the teleport into it.
                holdWorld.method_22350(class_2338.method_49637(targetX, targetY, targetZ));
                grantTravelPosition(player, "renrenix_rp:boat_cinematic",
                        holdWorld, targetX, targetY, targetZ, 1_000L);
                player.method_14251(holdWorld, targetX, targetY, targetZ, targetYaw, targetPitch);
            }
        }
    }

    /**
     * Grants flight, no-fall, invulnerability and forced movement for the given window under the
     * single source "renrenix_rp:boat_travel", so one revokeSource in restoreTraveler clears all
     * four. enforceTravelers renews them every tenth tick with 1,000 ms.
     */
    private static void grantTravelState(class_3222 player, long durationMillis) {
        RenrenixSecurity.grantScalar(player, SecurityCapability.FLIGHT,
                "renrenix_rp:boat_travel", 1.0, durationMillis);
        RenrenixSecurity.grantScalar(player, SecurityCapability.NO_FALL,
                "renrenix_rp:boat_travel", 1.0, durationMillis);
        RenrenixSecurity.grantScalar(player, SecurityCapability.INVULNERABILITY,
                "renrenix_rp:boat_travel", 1.0, durationMillis);
        RenrenixSecurity.grantScalar(player, SecurityCapability.FORCED_MOVEMENT,
                "renrenix_rp:boat_travel",
                player.method_18798().method_1033(), durationMillis);
    }

    private static void grantTravelPosition(class_3222 player,
                                            String source,
                                            class_3218 level,
                                            double x,
                                            double y,
                                            double z,
                                            long durationMillis) {
        RenrenixSecurity.grantPosition(player, SecurityCapability.VEHICLE_TRAVEL,
                source, level, new class_243(x, y, z), 1.0, durationMillis);
    }

    /**
     * Collects camera indexes 1 to 5 for the direction. Any missing or unset point, any dimension
     * that cannot be resolved, or a dimension differing from the first point's makes the whole
     * result empty, so callers only need to check for size 5.
     */
    private static List<CameraPoint> cameraPath(MinecraftServer server,
                                                BoatData data,
                                                Direction direction) {
        List<CameraPoint> points = new ArrayList<>();
        String dimension = null;
        for (int index = 1; index <= 5; index++) {
            CameraPoint point = data.cameras(direction).get(index);
            if (point == null || !point.set) {
                return List.of();
            }
            if (world(server, point.dimension) == null) {
                return List.of();
            }
            if (dimension == null) {
                dimension = point.dimension;
            }
            if (!dimension.equals(point.dimension)) {
                return List.of();
            }
            points.add(point);
        }
        return List.copyOf(points);
    }

    /**
     * Returns the camera pose for the current wall-clock time, spread over four segments between
     * five points with smoothstep easing. A crossing of 30,000 ms at 18,000 ms elapsed gives
     * progress 0.6, scaled 2.4, segment from point 3 to point 4, local 0.4, eased to 0.16 × 2.2 =
     * 0.352.
     */
    private static CinematicPosition cinematicPosition(List<CameraPoint> points,
                                                       long startedAt,
                                                       long arrivalAt) {
        if (points == null || points.size() != 5) {
            return null;
        }
        // At least 1 ms, so an arrival time equal to the start cannot divide by zero.
        long duration = Math.max(1L, arrivalAt - startedAt);
        float progress = class_3532.method_15363((float) (System.currentTimeMillis() - startedAt) / duration,
                0.0F, 1.0F);
        float scaled = progress * (points.size() - 1);
        // Clamped to 3, so full progress (scaled 4) uses the last segment with local 1 and lands
        // exactly on point 5 instead of reading past the list.
        int index = Math.min(points.size() - 2, Math.max(0, (int) Math.floor(scaled)));
        float local = scaled - index;
        local = local * local * (3.0F - 2.0F * local);
        CameraPoint from = points.get(index);
        CameraPoint to = points.get(index + 1);
        return new CinematicPosition(
                from.dimension,
                class_3532.method_16436(local, from.x + 0.5, to.x + 0.5),
                class_3532.method_16436(local, from.y + 0.5, to.y + 0.5),
                class_3532.method_16436(local, from.z + 0.5, to.z + 0.5),
                from.yaw + class_3532.method_15393(to.yaw - from.yaw) * local,
                class_3532.method_16439(local, from.pitch, to.pitch)
        );
    }

    /**
     * Sends the path to each online traveler whose client accepts the start channel; other clients
     * still get pinned by enforceTravelers' teleports. The client has to read the fields in this
     * order: duration, label, point count, then for each point the set flag, dimension, centred
     * coordinates, yaw and pitch.
     */
    private static void startCinematic(MinecraftServer server,
                                       Transaction transaction,
                                       List<CameraPoint> points) {
        for (Traveler traveler : transaction.travelers) {
            class_3222 player = server.method_3760().method_14602(UUID.fromString(traveler.uuid));
            if (player == null || !ServerPlayNetworking.canSend(
                    player,
                    RenrenixPackets.BOAT_CINEMATIC_START
            )) {
                continue;
            }
            class_2540 buffer = new class_2540(Unpooled.buffer());
            // The same 5,000 ms minimum that depart applies to arrivalAt.
            buffer.writeLong(Math.max(5_000L, transaction.arrivalAt - transaction.startedAt));
            buffer.method_10788(Direction.parse(transaction.direction).cinematicLabel(), 64);
            buffer.method_10804(points.size());
            for (CameraPoint point : points) {
                buffer.writeBoolean(point.set);
                buffer.method_10788(point.dimension, 128);
                buffer.writeDouble(point.x + 0.5);
                buffer.writeDouble(point.y + 0.5);
                buffer.writeDouble(point.z + 0.5);
                buffer.writeFloat(point.yaw);
                buffer.writeFloat(point.pitch);
            }
            ServerPlayNetworking.send(player, RenrenixPackets.BOAT_CINEMATIC_START, buffer);
        }
    }

    /**
     * Sent with an empty payload, only when the client registered the stop channel.
     */
    private static void stopCinematic(class_3222 player) {
        if (!ServerPlayNetworking.canSend(player, RenrenixPackets.BOAT_CINEMATIC_STOP)) {
            return;
        }
        ServerPlayNetworking.send(
                player,
                RenrenixPackets.BOAT_CINEMATIC_STOP,
                new class_2540(Unpooled.buffer())
        );
    }

    private static void notifyTravelers(MinecraftServer server, Transaction transaction, String message) {
        for (Traveler traveler : transaction.travelers) {
            class_3222 player = server.method_3760().method_14602(UUID.fromString(traveler.uuid));
            if (player != null) {
                player.method_7353(RpText.info(message), true);
            }
        }
    }

    /**
     * Runs every tenth tick. It resets each enabled schedule's alert bits on a new day, sends the
     * 30, 10 and 5 second alerts, and starts at most one departure per pass, returning right after
     * it.
     */
    private static void processSchedules(MinecraftServer server, BoatData data) {
        class_3218 world = server.method_30002();
        long fullTime = world.method_8532();
        long day = Math.floorDiv(fullTime, 24_000L);
        int time = (int) Math.floorMod(fullTime, 24_000L);
        boolean changed = false;
        for (Schedule schedule : data.schedules) {
            if (!schedule.enabled) {
                continue;
            }
            // The alert bits belong to one day; a new day clears them, so each alert can sound
            // once per day.
            if (schedule.lastAlertDay != day) {
                schedule.lastAlertDay = day;
                schedule.alertMask = 0;
                changed = true;
            }
            // Ticks left until the schedule's time of day, wrapped into 0 to 23,999: schedule
            // 1,000 at time 400 gives 600 ticks, which falls in the 30-second window.
            int remaining = Math.floorMod(schedule.tick - time, 24_000);
            changed |= sendScheduleAlert(server, data, schedule, remaining, 20 * 30, 1, "30 secondes");
            changed |= sendScheduleAlert(server, data, schedule, remaining, 20 * 10, 2, "10 secondes");
            changed |= sendScheduleAlert(server, data, schedule, remaining, 20 * 5, 4, "5 secondes");
            // A departure fires when the time of day is within 5 ticks either side of the schedule
            // tick, an 11-tick window. This method runs once every 10 ticks, so at least one pass
            // lands inside it. lastTriggeredDay stops a second firing on the same day. The
            // difference is wrapped, so the window spans the day boundary, and the day used is the
            // one of the nearest occurrence of the schedule.
            int delta = Math.floorMod(schedule.tick - time + 12_000, 24_000) - 12_000;
            // Schedule 23,998 at full time 120,002 (day 5, time 2): delta is 11,996 - 12,000 = -4,
            // and scheduleDay is 119,998 / 24,000 = 4. The id of day 4's departure is used, and a
            // firing already made for day 4 blocks this one.
            long scheduleDay = Math.floorDiv(fullTime + delta, 24_000L);
            if (schedule.lastTriggeredDay == scheduleDay || Math.abs(delta) > 5) {
                continue;
            }
            // The day is marked before depart runs, so a departure that fails is not retried for
            // that day.
            schedule.lastTriggeredDay = scheduleDay;
            changed = true;
            // depart loads and saves the file on its own. Saving here first keeps lastTriggeredDay
            // and the alert bits from being lost by that separate load and save.
            save(server, data);
            depart(server, Direction.parse(schedule.direction), false,
                    departureId(schedule.id, scheduleDay), scheduleDay);
            return;
        }
        if (changed) {
            save(server, data);
        }
    }

    /**
     * Sends one alert when the remaining ticks fall within threshold - 10 to threshold, an 11-tick
     * window that a 10-tick pass cannot skip. The bit is set and true returned even when no world
     * or zone is available, so the alert is never retried. Players within 12 blocks of the
     * boarding zone hear it, at a higher pitch for the 5-second alert.
     */
    private static boolean sendScheduleAlert(MinecraftServer server,
                                             BoatData data,
                                             Schedule schedule,
                                             int remainingTicks,
                                             int threshold,
                                             int bit,
                                             String delay) {
        if (remainingTicks > threshold || remainingTicks < threshold - 10 || (schedule.alertMask & bit) != 0) {
            return false;
        }
        schedule.alertMask |= bit;
        Direction direction = Direction.parse(schedule.direction);
        Port source = direction == Direction.A_TO_B ? data.portA : data.portB;
        class_3218 world = world(server, source.dimension);
        if (world == null || !source.hasZone()) {
            return true;
        }
        class_2561 message = RpText.info("La cloche annonce le départ de la prochaine traversée dans " + delay + ".");
        for (class_3222 player : world.method_18766(
                candidate -> source.zoneBox().method_1014(12.0).method_1006(candidate.method_19538()))) {
            player.method_7353(message, true);
            player.method_17356(
                    class_3417.field_17265,
                    class_3419.field_15248,
                    0.70F,
                    threshold <= 20 * 5 ? 1.15F : 0.90F
            );
        }
        return true;
    }

    /**
     * Picks the enabled schedule of the given direction with the smallest forward distance. At
     * current tick 8,000, schedules at 1,000 and 13,000 are 17,000 and 5,000 ticks away, so 13,000
     * today wins. A schedule earlier than now belongs to the next day; on a tie the first listed
     * schedule is kept.
     */
    public static DepartureInfo nextDeparture(MinecraftServer server, Direction direction) {
        BoatData data = load(server);
        long fullTime = server.method_30002().method_8532();
        long currentDay = Math.floorDiv(fullTime, 24_000L);
        int currentTick = (int) Math.floorMod(fullTime, 24_000L);
        Schedule best = null;
        int bestDistance = Integer.MAX_VALUE;
        long departureDay = currentDay;
        for (Schedule schedule : data.schedules) {
            if (!schedule.enabled || Direction.parse(schedule.direction) != direction) {
                continue;
            }
            int distance = Math.floorMod(schedule.tick - currentTick, 24_000);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = schedule;
                departureDay = currentDay + (schedule.tick < currentTick ? 1L : 0L);
            }
        }
        if (best == null) {
            return null;
        }
        return new DepartureInfo(
                departureId(best.id, departureDay),
                best.id,
                departureDay,
                best.tick,
                timeText(best.tick),
                direction
        );
    }

    /**
     * A negative value from remainingSeconds is shown as waiting for the day-night cycle.
     */
    public static String remainingText(MinecraftServer server, DepartureInfo departure) {
        long seconds = remainingSeconds(server, departure);
        if (seconds < 0L) {
            return "après la reprise du cycle jour/nuit";
        }
        return formatRemainingSeconds(seconds);
    }

    public static String departureStatus(MinecraftServer server, DepartureInfo departure) {
        if (server == null || departure == null) {
            return "Aucun départ programmé";
        }
        long seconds = remainingSeconds(server, departure);
        return seconds < 0L
                ? "Départ suspendu : cycle jour/nuit arrêté"
                : "Départ dans " + formatRemainingSeconds(seconds);
    }

    /**
     * The departure's absolute tick is day × 24,000 + tick, and one already past counts as 0
     * ticks. DayNightCycleClock converts the ticks, using the game rule passed in. Missing inputs
     * give -1.
     */
    public static long remainingSeconds(MinecraftServer server, DepartureInfo departure) {
        if (server == null || departure == null) {
            return -1L;
        }
        long now = server.method_30002().method_8532();
        long departureTime = departure.day() * 24_000L + departure.tick();
        long remainingTicks = Math.max(0L, departureTime - now);
        return DayNightCycleClock.remainingSeconds(
                remainingTicks,
                server.method_30002().method_8450().method_8355(class_1928.field_19396)
        );
    }

    /**
     * Negative input counts as 0. 0 gives "quelques instants", 1 gives "1 seconde", 45 gives "45
     * secondes", 120 gives "2 minutes", and 125 gives "2 min 5 s".
     */
    public static String formatRemainingSeconds(long seconds) {
        seconds = Math.max(0L, seconds);
        if (seconds == 0L) {
            return "quelques instants";
        }
        long minutes = seconds / 60L;
        long rest = seconds % 60L;
        if (minutes <= 0L) {
            return seconds + " seconde" + (seconds > 1L ? "s" : "");
        }
        if (rest == 0L) {
            return minutes + " minute" + (minutes > 1L ? "s" : "");
        }
        return minutes + " min " + rest + " s";
    }

    /**
     * The same schedule and day always give the same id. It is passed to ticket reservation, and
     * nextDeparture builds it the same way.
     */
    private static String departureId(int scheduleId, long day) {
        return "schedule:" + scheduleId + ":" + day;
    }

    /**
     * Maps 24,000 ticks onto 1,440 minutes, offset by six hours: 0 gives 06:00, 1,000 gives 07:00,
     * 13,000 gives 19:00, and 18,000 gives 1,080 minutes, hour 24, which wraps to 00:00.
     */
    public static String timeText(int tick) {
        int normalized = Math.floorMod(tick, 24_000);
        int minutes = (int) Math.floor(normalized * 1_440.0 / 24_000.0);
        int hour = Math.floorMod((minutes / 60) + 6, 24);
        return String.format(Locale.ROOT, "%02d:%02d", hour, minutes % 60);
    }

    /**
     * Refuses while a crossing is active unless forced. Otherwise it backs up the file, cancels
     * the crossing, drops the water operation and turns unfinished pending arrivals into
     * restorations with their reservations released. Then it wipes the chosen scope: "a", "b",
     * "animations", "horaires", or anything else, including null, for everything.
     */
    public static ResetResult reset(MinecraftServer server, String scope, boolean force) {
        BoatData data = load(server);
        if (data.transaction != null && !data.transaction.isTerminal() && !force) {
            return new ResetResult(false, "Une traversée est active. Utilisez la confirmation forcée pour l'annuler.");
        }
        backup(server);
        if (data.transaction != null && !data.transaction.isTerminal()) {
            cancelActiveTravel(server, data);
        }
        clearWaterOperation(data);
        markPendingForRestoration(data);
        releasePendingReservations(server, data);
        // Taken before the full reset replaces data, so players still owed a restoration are
        // restored when they join.
        Map<String, PendingArrival> restorations = new LinkedHashMap<>(data.pendingArrivals);

        String clean = scope == null ? "all" : scope.trim().toLowerCase(Locale.ROOT);
        switch (clean) {
            case "a" -> {
                class_3218 world = world(server, data.portA.dimension);
                if (world != null) {
                    clearTemporaryWater(world, data.portA);
                }
                data.portA = new Port();
                data.snapshotA = null;
            }
            case "b" -> {
                class_3218 world = world(server, data.portB.dimension);
                if (world != null) {
                    clearTemporaryWater(world, data.portB);
                }
                data.portB = new Port();
                data.snapshotB = null;
            }
            case "animations" -> {
                data.camerasAToB.clear();
                data.camerasBToA.clear();
            }
            case "horaires" -> {
                data.schedules.clear();
                data.nextScheduleId = 1;
            }
            default -> {
                class_3218 worldA = world(server, data.portA.dimension);
                class_3218 worldB = world(server, data.portB.dimension);
                if (worldA != null) {
                    clearTemporaryWater(worldA, data.portA);
                }
                if (worldB != null) {
                    clearTemporaryWater(worldB, data.portB);
                }
                // Even the three default schedules seeded by the new BoatData are removed below.
                data = new BoatData();
                data.pendingArrivals.putAll(restorations);
                data.snapshot = null;
                data.snapshotA = null;
                data.snapshotB = null;
                data.schedules.clear();
                data.nextScheduleId = 1;
            }
        }
        // The transaction is dropped whatever the scope, even when only cameras or schedules were
        // reset.
        data.transaction = null;
        data.lastTransactionStage = "RESET";
        save(server, data);
        // Previews and pending anchors are left untouched by a reset.
        BELL_PULSES.clear();
        return new ResetResult(true, "Configuration du bateau réinitialisée : " + clean + ".");
    }

    /**
     * Copies the current file to backups/boats-<milliseconds>.json next to it. A failure is only
     * logged and does not stop the reset.
     */
    private static void backup(MinecraftServer server) {
        Path source = file(server);
        if (!Files.exists(source)) {
            return;
        }
        Path directory = source.getParent().resolve("backups");
        Path destination = directory.resolve("boats-" + System.currentTimeMillis() + ".json");
        try {
            Files.createDirectories(directory);
            Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception exception) {
            RenrenixRpMod.LOGGER.error("Impossible de sauvegarder la configuration du bateau.", exception);
        }
    }

    /**
     * For each traveler not yet handled, it releases the ticket reservation. An unprepared
     * traveler was never moved, so nothing more is needed. An offline prepared traveler gets a
     * restoration entry; an online one is restored at once. The transaction stage is not changed
     * here.
     */
    private static void cancelActiveTravel(MinecraftServer server, BoatData data) {
        Transaction transaction = data.transaction;
        if (transaction == null) {
            return;
        }
        for (Traveler traveler : transaction.travelers) {
            if (traveler.arrivalHandled) {
                continue;
            }
            BoatTicketManager.releaseReservation(server, traveler.ticketId, transaction.id);
            if (!traveler.isPrepared()) {
                continue;
            }
            class_3222 player = server.method_3760().method_14602(UUID.fromString(traveler.uuid));
            if (player == null) {
                PendingArrival pending = new PendingArrival();
                pending.direction = transaction.direction;
                pending.travelId = transaction.id;
                pending.traveler = traveler;
                pending.restorePrevious = true;
                data.pendingArrivals.put(traveler.uuid, pending);
            } else {
                restorePreviousPosition(server, player, traveler);
            }
        }
    }

    /**
     * Entries from completeTravelerArrivals already have arrivalHandled and stay as arrivals; only
     * unhandled entries become restorations.
     */
    private static void markPendingForRestoration(BoatData data) {
        for (PendingArrival pending : data.pendingArrivals.values()) {
            if (pending != null && !pending.traveler.arrivalHandled) {
                pending.restorePrevious = true;
            }
        }
    }

    /**
     * Does nothing for a missing or terminal transaction, so repeated calls are harmless. Players
     * and reservations are handled before the world, and the stage and current port are written
     * last, followed by the save and the messages.
     */
    private static void failTravel(MinecraftServer server, BoatData data, String message) {
        Transaction transaction = data.transaction;
        if (transaction == null || transaction.isTerminal()) {
            return;
        }
        cancelActiveTravel(server, data);
        markPendingForRestoration(data);
        releasePendingReservations(server, data);
        // Runs before the stage becomes FAILED, because it uses the current stage to decide
        // whether the destination needs cleaning.
        restoreSourceAfterFailure(server, data, transaction);
        transaction.stage = "FAILED";
        clearWaterOperation(data);
        transaction.completedAt = System.currentTimeMillis();
        data.lastTransactionStage = transaction.stage;
        data.currentPort = expectedPort(Direction.parse(transaction.direction));
        save(server, data);
        notifyTravelers(server, transaction, message);
    }

    /**
     * Undoes whatever the crossing did to the world. Destination cleanup runs only for stages
     * where water may have been removed or the boat placed; then the source's temporary water is
     * removed and the source boat rebuilt. Each step has its own try, so one failure does not skip
     * the others.
     */
    private static void restoreSourceAfterFailure(MinecraftServer server,
                                                  BoatData data,
                                                  Transaction transaction) {
        Direction direction = Direction.parse(transaction.direction);
        Port source = direction == Direction.A_TO_B ? data.portA : data.portB;
        Port destination = direction == Direction.A_TO_B ? data.portB : data.portA;
        BoatSnapshot sourceSnapshot = data.snapshot(expectedPort(direction));
        BoatSnapshot destinationSnapshot = data.snapshot(destinationPort(direction));
        class_3218 sourceWorld = world(server, source.dimension);
        class_3218 destinationWorld = world(server, destination.dimension);

        // DESTINATION_WATER_CLEARED is included although no boat is placed there yet, because
        // conflicting water was already removed and has to be put back.
        if (destinationWorld != null
                && destinationSnapshot != null
                && destinationMayContainBoat(transaction.stage)) {
            try {
                removeStructure(destinationWorld, destinationSnapshot, destination);
                restoreTemporaryWaterConflicts(destinationWorld, destinationSnapshot, destination);
            } catch (RuntimeException exception) {
                RenrenixRpMod.LOGGER.error(
                        "Impossible de nettoyer la structure d'arrivée après l'échec du bateau {}.",
                        transaction.id,
                        exception
                );
            }
        }

        if (sourceWorld == null || sourceSnapshot == null) {
            RenrenixRpMod.LOGGER.error(
                    "Impossible de restaurer le bateau {} : port ou structure source introuvable.",
                    transaction.id
            );
            return;
        }

        try {
            clearTemporaryWater(sourceWorld, source);
        } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.error(
                    "Impossible de retirer l'eau temporaire après l'échec du bateau {}.",
                    transaction.id,
                    exception
            );
        }
        try {
            placeStructure(sourceWorld, sourceSnapshot, source);
        } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.error(
                    "Impossible de replacer la structure source après l'échec du bateau {}.",
                    transaction.id,
                    exception
            );
        }
    }

    private static boolean destinationMayContainBoat(String stage) {
        return "DESTINATION_WATER_CLEARED".equals(stage)
                || "DESTINATION_PLACED".equals(stage)
                || "PLAYERS_MOVED".equals(stage);
    }

    /**
     * Puts water back where the conflict clearing removed it: positions of non-aquatic snapshot
     * blocks that are listed as temporary water and are now air.
     */
    private static void restoreTemporaryWaterConflicts(class_3218 world,
                                                       BoatSnapshot snapshot,
                                                       Port port) {
        if (port.temporaryWater == null || port.temporaryWater.isEmpty()) {
            return;
        }
        // Packed positions give constant-time lookups for each snapshot block instead of scanning
        // the list.
        Set<Long> temporaryWater = temporaryWaterIndex(port);
        for (StoredBlock stored : snapshot.blocks) {
            if (isAquatic(stored)) {
                continue;
            }
            class_2338 position = transformedPos(port, stored.x, stored.y, stored.z);
            if (temporaryWater.contains(position.method_10063()) && world.method_8320(position).method_26215()) {
                world.method_8652(position, class_2246.field_10382.method_9564(), 19);
            }
        }
    }

    /**
     * Frees the ticket held by every pending entry not yet handled.
     */
    private static void releasePendingReservations(MinecraftServer server, BoatData data) {
        for (PendingArrival pending : data.pendingArrivals.values()) {
            if (pending != null && pending.traveler != null && !pending.traveler.arrivalHandled) {
                BoatTicketManager.releaseReservation(server, pending.traveler.ticketId, pending.travelId);
            }
        }
    }

    private static void fillTemporaryWater(class_3218 world, Port port) {
        if (!port.hasWaterZone()) {
            return;
        }
        clearTemporaryWater(world, port);
        class_2338 min = min(port.waterFirst, port.waterSecond);
        class_2338 max = max(port.waterFirst, port.waterSecond);
        long volume = volume(min, max);
        if (volume > MAX_SNAPSHOT_BLOCKS) {
            RenrenixRpMod.LOGGER.error("Zone d'eau du bateau ignorée : {} blocs dépassent la limite.", volume);
            return;
        }
        loadChunks(world, min, max);
        for (class_2338 cursor : class_2338.method_10097(min, max)) {
            class_2338 pos = cursor.method_10062();
            if (world.method_8320(pos).method_26215()) {
                world.method_8652(pos, class_2246.field_10382.method_9564(), 19);
                port.temporaryWater.add(StoredPos.of(pos));
            }
        }
    }

    /**
     * Queues a batched fill of every air position in the port's water zone. A port without a water
     * zone skips straight to SOURCE_REMOVED. A zone above MAX_SNAPSHOT_BLOCKS throws, which
     * depart's catch turns into failTravel.
     */
    private static void beginWaterFill(BoatData data,
                                       Transaction transaction,
                                       String portName,
                                       Port port) {
        // Any earlier operation and its cached index are dropped, since only one operation is
        // stored.
        clearWaterOperation(data);
        if (!port.hasWaterZone()) {
            transaction.stage = "SOURCE_REMOVED";
            return;
        }
        class_2338 min = min(port.waterFirst, port.waterSecond);
        class_2338 max = max(port.waterFirst, port.waterSecond);
        long volume = volume(min, max);
        if (volume > MAX_SNAPSHOT_BLOCKS) {
            throw new IllegalStateException("La zone d'eau dépasse la limite de "
                    + MAX_SNAPSHOT_BLOCKS + " blocs.");
        }
        WaterOperation operation = new WaterOperation();
        operation.id = UUID.randomUUID().toString();
        operation.type = "FILL";
        operation.transactionId = transaction.id;
        operation.portName = portName;
        operation.dimension = port.dimension;
        operation.min = StoredPos.of(min);
        operation.max = StoredPos.of(max);
        operation.total = volume;
        operation.startedAt = System.currentTimeMillis();
        data.waterOperation = operation;
        transaction.stage = "FILLING_SOURCE_WATER";
    }

    /**
     * Queues removal of temporary water at the positions the destination boat will occupy. With no
     * snapshot blocks or no temporary water at that port, the stage jumps straight to
     * DESTINATION_WATER_CLEARED.
     */
    private static void beginConflictingWaterClear(BoatData data,
                                                   Transaction transaction,
                                                   String portName,
                                                   BoatSnapshot snapshot,
                                                   Port port) {
        clearWaterOperation(data);
        if (snapshot == null
                || snapshot.blocks == null
                || snapshot.blocks.isEmpty()
                || port.temporaryWater == null
                || port.temporaryWater.isEmpty()) {
            transaction.stage = "DESTINATION_WATER_CLEARED";
            return;
        }
        WaterOperation operation = new WaterOperation();
        operation.id = UUID.randomUUID().toString();
        operation.type = "CLEAR_CONFLICTS";
        operation.transactionId = transaction.id;
        operation.portName = portName;
        operation.dimension = port.dimension;
        // The operation walks the snapshot's block list by index, so its size is the total.
        operation.total = snapshot.blocks.size();
        operation.startedAt = System.currentTimeMillis();
        data.waterOperation = operation;
        transaction.stage = "CLEARING_DESTINATION_WATER";
    }

    /**
     * Runs one batch of the stored water operation. An operation with no transaction, a finished
     * one or one with another id is discarded. A timeout fails the crossing, and an unknown type
     * or missing world throws into tick's catch.
     */
    private static void processWaterOperation(MinecraftServer server, BoatData data) {
        WaterOperation operation = data.waterOperation;
        Transaction transaction = data.transaction;
        if (operation == null) {
            return;
        }
        if (transaction == null
                || transaction.isTerminal()
                || !operation.transactionId.equals(transaction.id)) {
            clearWaterOperation(data);
            save(server, data);
            return;
        }
        long now = System.currentTimeMillis();
        // A zero start time is replaced with now, so the timeout counts from the first batch that
        // sees it.
        if (operation.startedAt <= 0L) {
            operation.startedAt = now;
        }
        if (now - operation.startedAt > WATER_OPERATION_TIMEOUT_MILLIS) {
            failTravel(server, data,
                    "La préparation du port a pris trop de temps. Le bateau a été restauré sans risque.");
            return;
        }
        class_3218 world = world(server, operation.dimension);
        if (world == null) {
            throw new IllegalStateException("Dimension introuvable pour l'opération d'eau : " + operation.dimension);
        }
        if ("FILL".equals(operation.type)) {
            processWaterFillBatch(server, data, world, operation);
        } else if ("CLEAR_CONFLICTS".equals(operation.type)) {
            processWaterConflictBatch(server, data, world, operation);
        } else {
            throw new IllegalStateException("Type d'opération d'eau inconnu : " + operation.type);
        }
    }

    /**
     * Alternates between two runs. A scan run collects the air positions of the next batch into
     * operation.pending and saves; the next run places water there and only then moves the cursor
     * to pendingEnd. A restart between them replays the placement, which changes nothing twice. A
     * zone of 10,000 blocks takes scans at 0, 4,096 and 8,192, each followed by a placement, then
     * completes.
     */
    private static void processWaterFillBatch(MinecraftServer server,
                                              BoatData data,
                                              class_3218 world,
                                              WaterOperation operation) {
        Port port = port(data, operation.portName);
        Set<Long> temporaryWater = TEMPORARY_WATER_INDEXES.computeIfAbsent(
                operation.id,
                ignored -> temporaryWaterIndex(port)
        );
        if (!operation.pending.isEmpty()) {
            for (StoredPos stored : operation.pending) {
                class_2338 position = new class_2338(stored.x, stored.y, stored.z);
                // Only positions still air are filled, so blocks placed since the scan are kept.
                if (world.method_8320(position).method_26215()) {
                    world.method_8652(position, class_2246.field_10382.method_9564(), 19);
                }
                // A position is recorded as temporary only when it really holds water now, and
                // only once, thanks to the index.
                if (world.method_8320(position).method_27852(class_2246.field_10382)
                        && temporaryWater.add(position.method_10063())) {
                    port.temporaryWater.add(StoredPos.of(position));
                }
            }
            operation.pending.clear();
            operation.cursor = operation.pendingEnd;
            save(server, data);
            return;
        }
        if (operation.cursor >= operation.total) {
            clearWaterOperation(data);
            data.transaction.stage = "SOURCE_REMOVED";
            data.lastTransactionStage = data.transaction.stage;
            save(server, data);
            return;
        }

        class_2338 min = operation.min.blockPos();
        class_2338 max = operation.max.blockPos();
        long end = Math.min(operation.total, operation.cursor + WATER_BATCH_SIZE);
        loadChunksForRange(world, min, max, operation.cursor, end);
        for (long index = operation.cursor; index < end; index++) {
            class_2338 position = positionAt(min, max, index);
            if (world.method_8320(position).method_26215()) {
                operation.pending.add(StoredPos.of(position));
            }
        }
        operation.pendingEnd = end;
        // A scan that found no air moves the cursor at once, since there is nothing to place.
        if (operation.pending.isEmpty()) {
            operation.cursor = end;
        }
        save(server, data);
    }

    /**
     * Walks the destination snapshot by index. For each non-aquatic block whose target position is
     * listed temporary water and currently holds water, it writes air. Water or waterlogged blocks
     * are left to placeStructure. The cleared positions stay in the port's temporaryWater list.
     */
    private static void processWaterConflictBatch(MinecraftServer server,
                                                  BoatData data,
                                                  class_3218 world,
                                                  WaterOperation operation) {
        Port port = port(data, operation.portName);
        BoatSnapshot snapshot = data.snapshot(operation.portName);
        if (snapshot == null || snapshot.blocks == null) {
            throw new IllegalStateException("Snapshot absent pendant le retrait de l'eau temporaire.");
        }
        Set<Long> temporaryWater = TEMPORARY_WATER_INDEXES.computeIfAbsent(
                operation.id,
                ignored -> temporaryWaterIndex(port)
        );
        long end = Math.min(operation.total, operation.cursor + WATER_BATCH_SIZE);
        for (long index = operation.cursor; index < end; index++) {
            StoredBlock stored = snapshot.blocks.get((int) index);
            if (isAquatic(stored)) {
                continue;
            }
            class_2338 position = transformedPos(port, stored.x, stored.y, stored.z);
            if (temporaryWater.contains(position.method_10063())
                    && world.method_8320(position).method_27852(class_2246.field_10382)) {
                world.method_8652(position, class_2246.field_10124.method_9564(), 19);
            }
        }
        operation.cursor = end;
        if (operation.cursor >= operation.total) {
            clearWaterOperation(data);
            data.transaction.stage = "DESTINATION_WATER_CLEARED";
            data.lastTransactionStage = data.transaction.stage;
        }
        save(server, data);
    }

    /**
     * Packs each stored position with the same encoding as the position's own long form, so
     * contains checks against method_10063 values match.
     */
    private static Set<Long> temporaryWaterIndex(Port port) {
        Set<Long> index = new HashSet<>();
        for (StoredPos stored : port.temporaryWater) {
            index.add(class_2338.method_10064(stored.x, stored.y, stored.z));
        }
        return index;
    }

    /**
     * A block counts as aquatic when it is water itself or has waterlogged set to true.
     */
    private static boolean isAquatic(StoredBlock stored) {
        return "minecraft:water".equals(stored.block)
                || "true".equalsIgnoreCase(stored.properties.get("waterlogged"));
    }

    /**
     * Maps a linear index to a position with X changing fastest, then Z, then Y. For min (0,0,0)
     * and max (9,4,19), a layer holds 10 × 20 = 200 positions, so index 987 is y 4, remainder 187,
     * z 18, x 7.
     */
    private static class_2338 positionAt(class_2338 min, class_2338 max, long index) {
        int sizeX = max.method_10263() - min.method_10263() + 1;
        int sizeZ = max.method_10260() - min.method_10260() + 1;
        long layer = (long) sizeX * sizeZ;
        int y = (int) (index / layer);
        long inLayer = index % layer;
        int z = (int) (inLayer / sizeX);
        int x = (int) (inLayer % sizeX);
        return min.method_10069(x, y, z);
    }

    /**
     * The cached index belongs to the operation and is dropped with it.
     */
    private static void clearWaterOperation(BoatData data) {
        if (data.waterOperation != null) {
            TEMPORARY_WATER_INDEXES.remove(data.waterOperation.id);
        }
        data.waterOperation = null;
    }

    /**
     * Only positions still holding water become air, so blocks placed over them since are kept.
     * The list is emptied either way.
     */
    private static void clearTemporaryWater(class_3218 world, Port port) {
        if (port.temporaryWater == null || port.temporaryWater.isEmpty()) {
            return;
        }
        for (StoredPos stored : port.temporaryWater) {
            class_2338 pos = new class_2338(stored.x, stored.y, stored.z);
            if (world.method_8320(pos).method_27852(class_2246.field_10382)) {
                world.method_8652(pos, class_2246.field_10124.method_9564(), 19);
            }
        }
        port.temporaryWater.clear();
    }

    /**
     * Uses arrival points in rotation by the traveler's index; floorMod keeps a negative index in
     * range. With no arrival points, the expulsion point is used.
     */
    private static StoredLookPos arrivalFor(class_3218 world, Port port, int travelerIndex) {
        if (!port.arrivals.isEmpty()) {
            StoredLookPos configured = port.arrivals.get(
                    Math.floorMod(travelerIndex, port.arrivals.size())
            );
            return safePortPoint(world, port, configured);
        }
        return safePortPoint(world, port, port.expulsion);
    }

    /**
     * Picks a fallback: the requested point if set, else the first arrival point, else the block
     * above the anchor. It replaces that fallback with the block above the anchor when it lies
     * more than 256 blocks away on X or Z. It then looks for a safe spot nearby and returns that
     * spot with the fallback's facing, or the fallback itself when none is found.
     */
    private static StoredLookPos safePortPoint(class_3218 world,
                                               Port port,
                                               StoredLookPos requested) {
        StoredLookPos fallback = requested != null && requested.set ? requested : null;
        if (fallback == null && !port.arrivals.isEmpty()) {
            fallback = port.arrivals.get(0);
        }
        if (fallback == null) {
            fallback = new StoredLookPos();
            fallback.set = true;
            fallback.x = port.anchor.x;
            fallback.y = port.anchor.y + 1;
            fallback.z = port.anchor.z;
        }
        long dx = (long) fallback.x - port.anchor.x;
        long dz = (long) fallback.z - port.anchor.z;
        if (Math.abs(dx) > MAX_SAFE_PORT_DISTANCE || Math.abs(dz) > MAX_SAFE_PORT_DISTANCE) {
            RenrenixRpMod.LOGGER.error("Point de bateau aberrant rejeté près de {}.",
                    port.anchor.text());
            fallback = new StoredLookPos();
            fallback.set = true;
            fallback.x = port.anchor.x;
            fallback.y = port.anchor.y + 1;
            fallback.z = port.anchor.z;
        }

        class_2338 origin = new class_2338(fallback.x, fallback.y, fallback.z);
        // For each radius from 0 to 4, heights -2 to +3 are tried, and each height across the
        // whole square: at radius 1, all nine columns at -2 come before any column at -1. Smaller
        // squares are scanned again inside larger ones.
        for (int radius = 0; radius <= 4; radius++) {
            for (int y = -2; y <= 3; y++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        class_2338 candidate = origin.method_10069(x, y, z);
                        if (isSafe(world, candidate)) {
                            StoredLookPos safe = copyLook(fallback);
                            safe.x = candidate.method_10263();
                            safe.y = candidate.method_10264();
                            safe.z = candidate.method_10260();
                            return safe;
                        }
                    }
                }
            }
        }
        return fallback;
    }

    /**
     * Both the feet block and the block above must have empty shapes, and the block below must
     * pass method_26212.
     */
    private static boolean isSafe(class_3218 world, class_2338 feet) {
        return world.method_8320(feet).method_26220(world, feet).method_1110()
                && world.method_8320(feet.method_10084()).method_26220(world, feet.method_10084()).method_1110()
                && world.method_8320(feet.method_10074()).method_26212(world, feet.method_10074());
    }

    /**
     * The copy is always marked set, whatever the source's flag.
     */
    private static StoredLookPos copyLook(StoredLookPos source) {
        StoredLookPos copy = new StoredLookPos();
        copy.set = true;
        copy.id = source.id;
        copy.x = source.x;
        copy.y = source.y;
        copy.z = source.z;
        copy.yaw = source.yaw;
        copy.pitch = source.pitch;
        return copy;
    }

    /**
     * Queues three bell pulses at 0, 400 and 800 ms, centred on the destination's NPC point, or on
     * its first arrival point when no NPC point is set.
     */
    private static void scheduleArrivalBells(MinecraftServer server, BoatData data, Port destination) {
        class_3218 destinationWorld = world(server, destination.dimension);
        if (destinationWorld == null) {
            return;
        }
        StoredLookPos origin = destination.npc != null && destination.npc.set
                ? destination.npc
                : arrivalFor(destinationWorld, destination, 0);
        if (origin == null) {
            return;
        }
        long now = System.currentTimeMillis();
        BELL_PULSES.add(new BellPulse(destination.dimension, origin.x, origin.y, origin.z,
                data.arrivalBellRadius, now));
        BELL_PULSES.add(new BellPulse(destination.dimension, origin.x, origin.y, origin.z,
                data.arrivalBellRadius, now + 400L));
        BELL_PULSES.add(new BellPulse(destination.dimension, origin.x, origin.y, origin.z,
                data.arrivalBellRadius, now + 800L));
    }

    /**
     * Runs every tick. Due pulses are removed before they play, so each plays once. Players within
     * the pulse radius of the centre, compared as squared distances, each hear the bell. A gap of
     * 400 ms is about eight ticks.
     */
    private static void processBellPulses(MinecraftServer server) {
        long now = System.currentTimeMillis();
        List<BellPulse> due = BELL_PULSES.stream().filter(pulse -> pulse.at <= now).toList();
        BELL_PULSES.removeAll(due);
        for (BellPulse pulse : due) {
            class_3218 world = world(server, pulse.dimension);
            if (world == null) {
                continue;
            }
            class_243 center = new class_243(pulse.x + 0.5, pulse.y + 0.5, pulse.z + 0.5);
            double squaredRadius = (double) pulse.radius * pulse.radius;
            for (class_3222 player : world.method_18456()) {
                if (player.method_5707(center) <= squaredRadius) {
                    player.method_17356(
                            class_3417.field_17265,
                            class_3419.field_15248,
                            1.0F,
                            0.9F
                    );
                }
            }
        }
    }

    private static class_1934 gameMode(String value) {
        return switch (value == null ? "survival" : value.toLowerCase(Locale.ROOT)) {
            case "creative" -> class_1934.field_9220;
            case "adventure" -> class_1934.field_9216;
            case "spectator" -> class_1934.field_9219;
            default -> class_1934.field_9215;
        };
    }

    private static String expectedPort(Direction direction) {
        return direction == Direction.A_TO_B ? "A" : "B";
    }

    private static String destinationPort(Direction direction) {
        return direction == Direction.A_TO_B ? "B" : "A";
    }

    private static String normalizedPort(String value) {
        // Anything other than "B" in any case, including null, means port A; port and
        // BoatData.snapshot use the same rule.
        return "B".equalsIgnoreCase(value) ? "B" : "A";
    }

    private static String snapshotSummary(BoatSnapshot snapshot) {
        // An empty but non-null block list still reports "0 bloc(s)".
        return snapshot == null || snapshot.blocks == null
                ? "Aucune"
                : snapshot.blocks.size() + " bloc(s)";
    }

    private static class_2338 min(StoredPos first, StoredPos second) {
        return new class_2338(Math.min(first.x, second.x), Math.min(first.y, second.y), Math.min(first.z, second.z));
    }

    private static class_2338 max(StoredPos first, StoredPos second) {
        return new class_2338(Math.max(first.x, second.x), Math.max(first.y, second.y), Math.max(first.z, second.z));
    }

    /**
     * Multiplies in long, so large boxes cannot overflow int.
     */
    private static long volume(class_2338 min, class_2338 max) {
        return (long) (max.method_10263() - min.method_10263() + 1)
                * (max.method_10264() - min.method_10264() + 1)
                * (max.method_10260() - min.method_10260() + 1);
    }

    /**
     * Writes air at every stored position, whatever is there now. It goes from the highest layer
     * down, so no block loses the block beneath it while it still stands.
     */
    private static void removeStructure(class_3218 world, BoatSnapshot snapshot, Port port) {
        Bounds bounds = transformedBounds(snapshot, port);
        loadChunks(world, bounds.min, bounds.max);
        List<StoredBlock> reverse = new ArrayList<>(snapshot.blocks);
        reverse.sort(Comparator.comparingInt((StoredBlock block) -> block.y).reversed());
        for (StoredBlock stored : reverse) {
            class_2338 pos = transformedPos(port, stored.x, stored.y, stored.z);
            world.method_8652(pos, class_2246.field_10124.method_9564(), 19);
        }
    }

    /**
     * Places blocks bottom-up so each block's support exists first, skipping ids the registry no
     * longer knows. A second pass loads block entity data only after every block exists, with x, y
     * and z overwritten by the new position, since the SNBT carries the capture coordinates. A
     * payload that fails to parse is logged for that block alone.
     */
    private static void placeStructure(class_3218 world, BoatSnapshot snapshot, Port port) {
        Bounds bounds = transformedBounds(snapshot, port);
        loadChunks(world, bounds.min, bounds.max);
        List<StoredBlock> ordered = new ArrayList<>(snapshot.blocks);
        ordered.sort(Comparator.comparingInt(block -> block.y));
        for (StoredBlock stored : ordered) {
            class_2680 state = storedBlockState(stored, port.rotation);
            if (state == null) {
                continue;
            }
            world.method_8652(transformedPos(port, stored.x, stored.y, stored.z), state, 19);
        }
        for (StoredBlock stored : ordered) {
            if (stored.blockEntitySnbt == null || stored.blockEntitySnbt.isBlank()) {
                continue;
            }
            class_2338 pos = transformedPos(port, stored.x, stored.y, stored.z);
            class_2586 blockEntity = world.method_8321(pos);
            if (blockEntity == null) {
                continue;
            }
            try {
                class_2487 nbt = class_2522.method_10718(stored.blockEntitySnbt);
                nbt.method_10569("x", pos.method_10263());
                nbt.method_10569("y", pos.method_10264());
                nbt.method_10569("z", pos.method_10260());
                blockEntity.method_11014(nbt);
                blockEntity.method_5431();
            } catch (Exception exception) {
                RenrenixRpMod.LOGGER.error("NBT de BlockEntity invalide pour le bateau en {}.", pos, exception);
            }
        }
    }

    /**
     * Resolves the block id, then applies each stored property by name and finally the port
     * rotation. Property names the block lacks, or values that do not parse, are ignored. An id
     * that resolves to air while not being air returns null, so callers skip the block.
     */
    private static class_2680 storedBlockState(StoredBlock stored, int rotationDegrees) {
        class_2960 id = class_2960.method_12829(stored.block);
        class_2248 block = id == null ? class_2246.field_10124 : class_7923.field_41175.method_10223(id);
        if (block == class_2246.field_10124 && !"minecraft:air".equals(stored.block)) {
            RenrenixRpMod.LOGGER.warn("Bloc de bateau inconnu : {}", stored.block);
            return null;
        }
        class_2680 state = block.method_9564();
        for (Map.Entry<String, String> entry : stored.properties.entrySet()) {
            class_2769<?> property = state.method_26204().method_9595().method_11663(entry.getKey());
            if (property != null) {
                state = applyProperty(state, property, entry.getValue());
            }
        }
        return state.method_26186(blockRotation(rotationDegrees));
    }

    /**
     * Rotation can make offsets negative, so the two rotated corners are sorted per axis. At
     * rotation 90, size 5×3×8 rotates the far corner (4, 7) to (-7, 4), giving X from anchor - 7
     * to anchor and Z from anchor to anchor + 4.
     */
    private static Bounds transformedBounds(BoatSnapshot snapshot, Port port) {
        class_2338 first = transformedPos(port, 0, 0, 0);
        class_2338 second = transformedPos(
                port,
                snapshot.sizeX - 1,
                snapshot.sizeY - 1,
                snapshot.sizeZ - 1
        );
        return new Bounds(
                new class_2338(
                        Math.min(first.method_10263(), second.method_10263()),
                        Math.min(first.method_10264(), second.method_10264()),
                        Math.min(first.method_10260(), second.method_10260())
                ),
                new class_2338(
                        Math.max(first.method_10263(), second.method_10263()),
                        Math.max(first.method_10264(), second.method_10264()),
                        Math.max(first.method_10260(), second.method_10260())
                )
        );
    }

    /**
     * Y is never rotated; only the horizontal offset turns before the anchor is added.
     */
    private static class_2338 transformedPos(Port port, int x, int y, int z) {
        int[] rotated = rotateBlockOffset(x, z, port.rotation);
        return new class_2338(port.anchor.x + rotated[0], port.anchor.y + y, port.anchor.z + rotated[1]);
    }

    /**
     * At 90 degrees, (x, z) becomes (-z, x): (3, 2) maps to (-2, 3), at 180 to (-3, -2), and at
     * 270 to (2, -3). Angles are normalised first, so -90 acts as 270; angles that are not
     * multiples of 90 fall to the default branch and do not rotate.
     */
    static int[] rotateBlockOffset(int x, int z, int rotation) {
        return switch (normalizeRotation(rotation)) {
            case 90 -> new int[]{-z, x};
            case 180 -> new int[]{-x, -z};
            case 270 -> new int[]{z, -x};
            default -> new int[]{x, z};
        };
    }

    /**
     * Same turn as rotateBlockOffset for fractional offsets, with Y passed through.
     */
    static class_243 rotateOffset(double x, double y, double z, int rotation) {
        return switch (normalizeRotation(rotation)) {
            case 90 -> new class_243(-z, y, x);
            case 180 -> new class_243(-x, y, -z);
            case 270 -> new class_243(z, y, -x);
            default -> new class_243(x, y, z);
        };
    }

    /**
     * Picks the class_2470 value for each of the four right angles; any other angle takes the
     * default branch.
     */
    private static class_2470 blockRotation(int rotation) {
        return switch (normalizeRotation(rotation)) {
            case 90 -> class_2470.field_11463;
            case 180 -> class_2470.field_11464;
            case 270 -> class_2470.field_11465;
            default -> class_2470.field_11467;
        };
    }

    /**
     * floorMod keeps the result between 0 and 359: -90 gives 270, and 720 gives 0.
     */
    static int normalizeRotation(int rotation) {
        return Math.floorMod(rotation, 360);
    }

    /**
     * Wraps into one day: -1 gives 23,999, and 24,500 gives 500.
     */
    private static int normalizeTick(int tick) {
        return Math.floorMod(tick, 24_000);
    }

    /**
     * The arithmetic shift floors negatives: x -1 is chunk -1, x 15 is chunk 0, and x 16 is chunk
     * 1.
     */
    private static void loadChunks(class_3218 world, class_2338 min, class_2338 max) {
        for (int chunkX = min.method_10263() >> 4; chunkX <= max.method_10263() >> 4; chunkX++) {
            for (int chunkZ = min.method_10260() >> 4; chunkZ <= max.method_10260() >> 4; chunkZ++) {
                world.method_8497(chunkX, chunkZ);
            }
        }
    }

    /**
     * Loads only the chunks touched by indexes start to end, each once. The key packs chunk X into
     * the high 32 bits and the masked chunk Z into the low 32 bits, so a negative Z does not
     * overwrite X's bits.
     */
    private static void loadChunksForRange(class_3218 world,
                                           class_2338 min,
                                           class_2338 max,
                                           long start,
                                           long end) {
        Set<Long> loaded = new HashSet<>();
        for (long index = start; index < end; index++) {
            class_2338 pos = positionAt(min, max, index);
            int chunkX = pos.method_10263() >> 4;
            int chunkZ = pos.method_10260() >> 4;
            long key = ((long) chunkX << 32) ^ (chunkZ & 0xffffffffL);
            if (loaded.add(key)) {
                world.method_8497(chunkX, chunkZ);
            }
        }
    }

    /**
     * An identifier that does not parse gives null; callers treat a null world as a missing
     * dimension.
     */
    private static class_3218 world(MinecraftServer server, String dimension) {
        class_2960 id = class_2960.method_12829(dimension);
        if (id == null) {
            return null;
        }
        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, id);
        return server.method_3847(key);
    }

    private static Port port(BoatData data, String name) {
        return "B".equalsIgnoreCase(name) ? data.portB : data.portA;
    }

    private static Schedule schedule(BoatData data, int id) {
        // The first schedule with that id, or null.
        return data.schedules.stream().filter(value -> value.id == id).findFirst().orElse(null);
    }

    /**
     * Checks a block entity payload against both the per-entry limit and the
     * cumulative budget already retained for the snapshot.
     */
    static boolean blockEntitySnbtFitsBudget(String payload, long retainedChars) {
        if (payload == null || retainedChars < 0L) {
            return false;
        }
        int payloadChars = payload.length();
        // Written as a subtraction, so the check needs no addition that could pass the limit: with
        // 8,300,000 already kept, a 100,000-character payload needs 8,300,000 ≤ 8,288,608 and is
        // rejected.
        return payloadChars <= MAX_BLOCK_ENTITY_SNBT_CHARS
                && retainedChars <= MAX_SNAPSHOT_BLOCK_ENTITY_SNBT_CHARS - payloadChars;
    }

    /**
     * Repairs a snapshot in place. It keeps at most MAX_SNAPSHOT_BLOCKS entries, drops null
     * entries, supplies a missing properties map, and blanks SNBT that is empty, blank or over
     * budget. The budget fills in list order, so earlier block entities keep their data. The
     * counts it returns feed the load warning.
     */
    private static SnapshotSanitization normalizeSnapshot(BoatSnapshot snapshot) {
        if (snapshot == null) {
            return SnapshotSanitization.NONE;
        }
        if (snapshot.blocks == null) {
            snapshot.blocks = new ArrayList<>();
            return SnapshotSanitization.NONE;
        }
        int originalBlockCount = snapshot.blocks.size();
        List<StoredBlock> sanitized = new ArrayList<>(Math.min(originalBlockCount, MAX_SNAPSHOT_BLOCKS));
        long retainedBlockEntitySnbtChars = 0L;
        int omittedBlockEntityPayloads = 0;
        for (StoredBlock stored : snapshot.blocks) {
            if (sanitized.size() >= MAX_SNAPSHOT_BLOCKS) {
                break;
            }
            if (stored == null) {
                continue;
            }
            if (stored.properties == null) {
                stored.properties = new HashMap<>();
            }
            String payload = stored.blockEntitySnbt;
            // Empty and blank payloads are stored as "", which placeStructure skips.
            if (payload == null || payload.isEmpty()) {
                stored.blockEntitySnbt = "";
            } else if (!blockEntitySnbtFitsBudget(payload, retainedBlockEntitySnbtChars)) {
                stored.blockEntitySnbt = "";
                omittedBlockEntityPayloads++;
            } else if (payload.isBlank()) {
                stored.blockEntitySnbt = "";
            } else {
                retainedBlockEntitySnbtChars += payload.length();
            }
            sanitized.add(stored);
        }
        snapshot.blocks = sanitized;
        return new SnapshotSanitization(
                Math.max(0, originalBlockCount - sanitized.size()),
                omittedBlockEntityPayloads
        );
    }

    /**
     * Hands SafeJsonStorage the file path, the shared GSON, a BoatData factory and the normalize
     * hook.
     */
    private static BoatData load(MinecraftServer server) {
        return SafeJsonStorage.load(
                file(server),
                GSON,
                BoatData.class,
                BoatData::new,
                BoatData::normalize,
                "boats.json"
        );
    }

    private static void save(MinecraftServer server, BoatData data) {
        SafeJsonStorage.save(file(server), GSON, data, "boats.json");
    }

    private static Path file(MinecraftServer server) {
        // The file sits at renrenix-rp/boats.json under the server's class_5218.field_24188
        // directory, and backup writes beside it in backups.
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("boats.json");
    }

    /**
     * The type parameter ties the property to its value type, so the value can be turned into its
     * string name without unchecked casts.
     */
    private static <T extends Comparable<T>> String propertyValue(class_2680 state, class_2769<T> property) {
        return property.method_11901(state.method_11654(property));
    }

    private static <T extends Comparable<T>> class_2680 applyProperty(class_2680 state,
                                                                      class_2769<T> property,
                                                                      String value) {
        // A value the property cannot parse leaves the state unchanged.
        return property.method_11900(value).map(parsed -> state.method_11657(property, parsed)).orElse(state);
    }

    public enum Direction {
        A_TO_B,
        B_TO_A;

        /**
         * Accepts "b_vers_a", "b_to_a" or "b-a", trimmed and in any case. Everything else,
         * including null, gives A_TO_B; name() round-trips because "B_TO_A" lowercases to
         * "b_to_a".
         */
        public static Direction parse(String value) {
            String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            return clean.equals("b_vers_a") || clean.equals("b_to_a") || clean.equals("b-a")
                    ? B_TO_A
                    : A_TO_B;
        }

        public String french() {
            return this == A_TO_B ? "A vers B" : "B vers A";
        }

        /**
         * Sent to the client in the start packet, whose limit for this string is 64 characters.
         */
        public String cinematicLabel() {
            return this == A_TO_B
                    ? "Du Vieux-Port vers les quais d'Renrenix"
                    : "Des quais d'Renrenix vers le Vieux-Port";
        }
    }

    public record StartResult(boolean started, int travelers, String message) {
        /**
         * The expulsion note is appended only when at least one player was turned away.
         */
        public static StartResult success(int travelers, int expelled) {
            String suffix = expelled > 0 ? " " + expelled + " personne(s) sans billet expulsée(s)." : "";
            return new StartResult(true, travelers,
                    "Départ préparé pour " + travelers + " voyageur(s)." + suffix);
        }

        public static StartResult error(String message) {
            return new StartResult(false, 0, message);
        }
    }

    public record ResetResult(boolean success, String message) {
    }

    /**
     * Counts of entries dropped by normalizeSnapshot, summed in BoatData.normalize for a single
     * warning.
     */
    private record SnapshotSanitization(int omittedBlocks, int omittedBlockEntityPayloads) {
        private static final SnapshotSanitization NONE = new SnapshotSanitization(0, 0);
    }

    private record TravelerCollection(List<Traveler> travelers, int expelled) {
    }

    /**
     * departureId is built by departureId(scheduleId, day), the same form processSchedules passes
     * to depart.
     */
    public record DepartureInfo(String departureId,
                                int scheduleId,
                                long day,
                                int tick,
                                String timeText,
                                Direction direction) {
    }

    private record Bounds(class_2338 min, class_2338 max) {
    }

    /**
     * at is a wall-clock time in milliseconds, compared with the current time in
     * processBellPulses.
     */
    private record BellPulse(String dimension, int x, int y, int z, int radius, long at) {
    }

    private record CinematicPosition(String dimension,
                                     double x,
                                     double y,
                                     double z,
                                     float yaw,
                                     float pitch) {
    }

    private record PreviewBlock(class_2338 pos, class_2680 state) {
    }

    /**
     * Holds the candidate placement until confirmAnchor copies it into the port.
     */
    private record PendingAnchor(String port,
                                 String dimension,
                                 StoredPos anchor,
                                 int rotation) {
    }

    private static final class PortPreview {
        private final String dimension;
        private final List<PreviewBlock> blocks;
        /**
         * Counts down once per tick in processPortPreviews; the preview is reverted when it
         * reaches zero.
         */
        private int remainingTicks;

        private PortPreview(String dimension, List<PreviewBlock> blocks, int remainingTicks) {
            this.dimension = dimension;
            this.blocks = blocks;
            this.remainingTicks = remainingTicks;
        }
    }

    /**
     * Root of the JSON file. The snapshot field is the older single snapshot, moved into snapshotA
     * and snapshotB by normalize. transaction, pendingArrivals and waterOperation carry crossings
     * across restarts.
     */
    public static class BoatData {
        public BoatSnapshot snapshot;
        public BoatSnapshot snapshotA;
        public BoatSnapshot snapshotB;
        public Port portA = new Port();
        public Port portB = new Port();
        public List<Schedule> schedules = new ArrayList<>();
        public int nextScheduleId = 1;
        public String currentPort = "A";
        public long travelDurationMillis = DEFAULT_TRAVEL_MILLIS;
        public Transaction transaction;
        public String lastTransactionStage = "NONE";
        public Map<Integer, CameraPoint> camerasAToB = new LinkedHashMap<>();
        public Map<Integer, CameraPoint> camerasBToA = new LinkedHashMap<>();
        public Map<String, PendingArrival> pendingArrivals = new LinkedHashMap<>();
        public int arrivalBellRadius = DEFAULT_BELL_RADIUS;
        public WaterOperation waterOperation;

        /**
         * Seeds schedules at ticks 1,000, 7,000 and 13,000, shown as 07:00, 13:00 and 19:00. Gson
         * uses this constructor and overwrites fields present in the file, so these defaults
         * remain only when the file has no schedules entry.
         */
        public BoatData() {
            schedules.add(Schedule.defaultSchedule(1, 1_000, Direction.A_TO_B));
            schedules.add(Schedule.defaultSchedule(2, 7_000, Direction.B_TO_A));
            schedules.add(Schedule.defaultSchedule(3, 13_000, Direction.A_TO_B));
            nextScheduleId = 4;
        }

        /**
         * Repairs a freshly loaded object: null collections and ports are replaced, snapshots are
         * bounded, and the older single snapshot becomes port A's and a copy becomes port B's. The
         * schedule ids and the bell radius are brought back into range.
         */
        public void normalize() {
            if (portA == null) {
                portA = new Port();
            }
            if (portB == null) {
                portB = new Port();
            }
            portA.normalize();
            portB.normalize();
            int omittedBlocks = 0;
            int omittedBlockEntityPayloads = 0;
            SnapshotSanitization legacySanitization = normalizeSnapshot(snapshot);
            omittedBlocks += legacySanitization.omittedBlocks();
            omittedBlockEntityPayloads += legacySanitization.omittedBlockEntityPayloads();
            if (snapshotA == null && snapshot != null) {
                snapshotA = snapshot;
            }
            if (snapshotB == null && snapshot != null) {
                // Copied through JSON, so ports A and B do not share one block list.
                snapshotB = GSON.fromJson(GSON.toJson(snapshot), BoatSnapshot.class);
            }
            if (snapshotA != null || snapshotB != null) {
                snapshot = null;
            }
            SnapshotSanitization portASanitization = normalizeSnapshot(snapshotA);
            SnapshotSanitization portBSanitization = normalizeSnapshot(snapshotB);
            omittedBlocks += portASanitization.omittedBlocks()
                    + portBSanitization.omittedBlocks();
            omittedBlockEntityPayloads += portASanitization.omittedBlockEntityPayloads()
                    + portBSanitization.omittedBlockEntityPayloads();
            if (omittedBlocks > 0 || omittedBlockEntityPayloads > 0) {
                RenrenixRpMod.LOGGER.warn(
                        "Instantanés de bateau bornés au chargement : {} bloc(s) et {} payload(s) SNBT ignoré(s).",
                        omittedBlocks,
                        omittedBlockEntityPayloads
                );
            }
            if (schedules == null) {
                schedules = new ArrayList<>();
            }
            if (camerasAToB == null) {
                camerasAToB = new LinkedHashMap<>();
            }
            if (camerasBToA == null) {
                camerasBToA = new LinkedHashMap<>();
            }
            if (pendingArrivals == null) {
                pendingArrivals = new LinkedHashMap<>();
            }
            if (waterOperation != null) {
                waterOperation.normalize();
            }
            if (currentPort == null || currentPort.isBlank()) {
                currentPort = "A";
            }
            // A stored duration below 5 seconds returns to the 30-second default, not to the 5,000
            // ms minimum that setTravelDuration uses.
            if (travelDurationMillis < 5_000L) {
                travelDurationMillis = DEFAULT_TRAVEL_MILLIS;
            }
            arrivalBellRadius = Math.max(4, Math.min(128, arrivalBellRadius));
            int max = schedules.stream().mapToInt(value -> value.id).max().orElse(0);
            // Keeps new ids above existing ones: ids 1, 2 and 7 with a counter of 4 give 8.
            nextScheduleId = Math.max(nextScheduleId, max + 1);
            for (Schedule schedule : schedules) {
                schedule.normalize();
            }
        }

        public Map<Integer, CameraPoint> cameras(Direction direction) {
            return direction == Direction.A_TO_B ? camerasAToB : camerasBToA;
        }

        public BoatSnapshot snapshot(String portName) {
            return "B".equalsIgnoreCase(portName) ? snapshotB : snapshotA;
        }

        /**
         * The value is normalised in place before storing; the legacy field is cleared so
         * normalize cannot migrate it over the new snapshot later.
         */
        public void setSnapshot(String portName, BoatSnapshot value) {
            normalizeSnapshot(value);
            if ("B".equalsIgnoreCase(portName)) {
                snapshotB = value;
            } else {
                snapshotA = value;
            }
            snapshot = null;
        }
    }

    /**
     * dimension and origin record where the blocks were captured; placement uses the port's anchor
     * and rotation instead.
     */
    public static class BoatSnapshot {
        public String dimension = "minecraft:overworld";
        public StoredPos origin = new StoredPos();
        public int sizeX;
        public int sizeY;
        public int sizeZ;
        public List<StoredBlock> blocks = new ArrayList<>();
        public String savedAt = "";
    }

    /**
     * x, y and z are offsets from the snapshot's minimum corner, so each is zero or more.
     */
    public static class StoredBlock {
        public int x;
        public int y;
        public int z;
        public String block = "minecraft:air";
        public Map<String, String> properties = new HashMap<>();
        public String blockEntitySnbt = "";
    }

    /**
     * All points of a port share one dimension. temporaryWater lists the positions this port's
     * fills turned into water, which later clearing and restoration use.
     */
    public static class Port {
        public String dimension = "minecraft:overworld";
        public StoredPos anchor = new StoredPos();
        public int rotation;
        public StoredPos zoneFirst = new StoredPos();
        public StoredPos zoneSecond = new StoredPos();
        public StoredLookPos expulsion = new StoredLookPos();
        public StoredLookPos npc = new StoredLookPos();
        public StoredPos waterFirst = new StoredPos();
        public StoredPos waterSecond = new StoredPos();
        public List<StoredPos> temporaryWater = new ArrayList<>();
        public List<StoredLookPos> arrivals = new ArrayList<>();
        public int nextArrivalId = 1;

        /**
         * Besides replacing nulls, it removes duplicate and unset temporary water entries by
         * packed position, keeping the first of each, and raises nextArrivalId above the largest
         * arrival id.
         */
        void normalize() {
            if (anchor == null) {
                anchor = new StoredPos();
            }
            if (zoneFirst == null) {
                zoneFirst = new StoredPos();
            }
            if (zoneSecond == null) {
                zoneSecond = new StoredPos();
            }
            if (expulsion == null) {
                expulsion = new StoredLookPos();
            }
            if (npc == null) {
                npc = new StoredLookPos();
            }
            if (waterFirst == null) {
                waterFirst = new StoredPos();
            }
            if (waterSecond == null) {
                waterSecond = new StoredPos();
            }
            if (temporaryWater == null) {
                temporaryWater = new ArrayList<>();
            }
            if (!temporaryWater.isEmpty()) {
                Map<Long, StoredPos> uniqueWater = new LinkedHashMap<>();
                for (StoredPos stored : temporaryWater) {
                    if (stored == null || !stored.set) {
                        continue;
                    }
                    uniqueWater.putIfAbsent(stored.blockPos().method_10063(), stored);
                }
                temporaryWater = new ArrayList<>(uniqueWater.values());
            }
            if (arrivals == null) {
                arrivals = new ArrayList<>();
            }
            int max = arrivals.stream().mapToInt(point -> point.id).max().orElse(0);
            nextArrivalId = Math.max(nextArrivalId, max + 1);
        }

        public boolean hasAnchor() {
            return anchor != null && anchor.set;
        }

        public boolean hasZone() {
            return zoneFirst != null && zoneFirst.set && zoneSecond != null && zoneSecond.set;
        }

        /**
         * depart requires an anchor, a boarding zone and an expulsion point; arrival points and
         * the water zone are optional.
         */
        public boolean isComplete() {
            return hasAnchor() && hasZone() && expulsion != null && expulsion.set;
        }

        public boolean hasWaterZone() {
            return waterFirst != null && waterFirst.set
                    && waterSecond != null && waterSecond.set;
        }

        /**
         * Corners are whole blocks, so 1.0 is added to the maximum to include the far block:
         * corners (10,64,10) and (12,66,12) span 10 to 13 on X and Z.
         */
        public class_238 zoneBox() {
            return new class_238(
                    Math.min(zoneFirst.x, zoneSecond.x),
                    Math.min(zoneFirst.y, zoneSecond.y),
                    Math.min(zoneFirst.z, zoneSecond.z),
                    Math.max(zoneFirst.x, zoneSecond.x) + 1.0,
                    Math.max(zoneFirst.y, zoneSecond.y) + 1.0,
                    Math.max(zoneFirst.z, zoneSecond.z) + 1.0
            );
        }

        public String summary() {
            return hasAnchor()
                    ? dimension + " · " + anchor.text() + " · " + rotation + "°"
                    : "Non configuré";
        }
    }

    /**
     * lastTriggeredDay and lastAlertDay start at Long.MIN_VALUE, meaning never. alertMask uses bit
     * 1 for the 30-second, 2 for the 10-second and 4 for the 5-second alert.
     */
    public static class Schedule {
        public int id;
        public int tick;
        public String direction = Direction.A_TO_B.name();
        public boolean enabled = true;
        public long lastTriggeredDay = Long.MIN_VALUE;
        public long lastAlertDay = Long.MIN_VALUE;
        public int alertMask;

        static Schedule defaultSchedule(int id, int tick, Direction direction) {
            Schedule schedule = new Schedule();
            schedule.id = id;
            schedule.tick = tick;
            schedule.direction = direction.name();
            return schedule;
        }

        /**
         * Wraps the tick into one day and rewrites the direction as an enum name, so an unreadable
         * direction becomes A_TO_B.
         */
        void normalize() {
            tick = normalizeTick(tick);
            direction = Direction.parse(direction).name();
        }
    }

    public static class Transaction {
        public String id = "";
        public String departureId = "";
        public String direction = Direction.A_TO_B.name();
        public String stage = "PREPARING";
        public long startedAt;
        public long arrivalAt;
        public long completedAt;
        public List<Traveler> travelers = new ArrayList<>();

        /**
         * The stage also takes the values PREPARING, FILLING_SOURCE_WATER, SOURCE_REMOVED,
         * CLEARING_DESTINATION_WATER, DESTINATION_WATER_CLEARED, DESTINATION_PLACED and
         * PLAYERS_MOVED; only these three end a crossing.
         */
        public boolean isTerminal() {
            return "COMPLETED".equals(stage)
                    || "FAILED".equals(stage)
                    || "CANCELLED".equals(stage);
        }

        Traveler traveler(String uuid) {
            return travelers.stream().filter(value -> value.uuid.equals(uuid)).findFirst().orElse(null);
        }
    }

    /**
     * cursor is the next linear index to process, and total the number of indexes. For a fill,
     * pending holds air positions found by the last scan, and pendingEnd is where the cursor moves
     * once they are filled.
     */
    public static class WaterOperation {
        public String id = "";
        public String type = "";
        public String transactionId = "";
        public String portName = "A";
        public String dimension = "minecraft:overworld";
        public StoredPos min = new StoredPos();
        public StoredPos max = new StoredPos();
        public long cursor;
        public long pendingEnd;
        public long total;
        public long startedAt;
        public List<StoredPos> pending = new ArrayList<>();

        void normalize() {
            if (id == null) {
                id = "";
            }
            if (type == null) {
                type = "";
            }
            if (transactionId == null) {
                transactionId = "";
            }
            if (portName == null || portName.isBlank()) {
                portName = "A";
            }
            if (dimension == null || dimension.isBlank()) {
                dimension = "minecraft:overworld";
            }
            if (min == null) {
                min = new StoredPos();
            }
            if (max == null) {
                max = new StoredPos();
            }
            if (pending == null) {
                pending = new ArrayList<>();
            }
        }
    }

    /**
     * Holds the boarding offset, the hold position, the player state saved by prepareTraveler for
     * restoration, the arrival index and whether the arrival was handled. uuid is compared as a
     * string.
     */
    public static class Traveler {
        public String uuid = "";
        public double x;
        public double y;
        public double z;
        public float yaw;
        public float pitch;
        public String holdDimension = "minecraft:overworld";
        public String ticketId = "";
        public double holdX;
        public double holdY;
        public double holdZ;
        public boolean wasInvulnerable;
        public boolean wasInvisible;
        public boolean hadNoGravity;
        public String previousDimension = "minecraft:overworld";
        public double previousX;
        public double previousY;
        public double previousZ;
        public float previousYaw;
        public float previousPitch;
        public String previousGameMode = "survival";
        public String previousCameraUuid = "";
        public boolean allowedFlying;
        public boolean wasFlying;
        public int arrivalIndex;
        public boolean arrivalHandled;
        /**
         * A missing value is treated as prepared.
         */
        public Boolean prepared;

        boolean isPrepared() {
            return prepared == null || prepared;
        }
    }

    /**
     * restorePrevious decides whether handleJoin returns the player to the saved previous position
     * or completes the crossing.
     */
    public static class PendingArrival {
        public String direction = Direction.A_TO_B.name();
        public String travelId = "";
        public Traveler traveler = new Traveler();
        public boolean restorePrevious;
    }

    public static class StoredPos {
        /**
         * false marks a position as not configured; checks such as hasAnchor and hasZone rely on
         * it.
         */
        public boolean set;
        public int x;
        public int y;
        public int z;

        public static StoredPos of(class_2338 pos) {
            StoredPos stored = new StoredPos();
            stored.set = true;
            stored.x = pos.method_10263();
            stored.y = pos.method_10264();
            stored.z = pos.method_10260();
            return stored;
        }

        public String text() {
            return x + " " + y + " " + z;
        }

        public class_2338 blockPos() {
            return new class_2338(x, y, z);
        }
    }

    /**
     * id matters only for arrival points; of() records the player's block coordinates and facing.
     */
    public static class StoredLookPos extends StoredPos {
        public int id;
        public float yaw;
        public float pitch;

        public static StoredLookPos of(class_3222 player) {
            StoredLookPos stored = new StoredLookPos();
            stored.set = true;
            stored.x = player.method_31477();
            stored.y = player.method_31478();
            stored.z = player.method_31479();
            stored.yaw = player.method_36454();
            stored.pitch = player.method_36455();
            return stored;
        }
    }

    /**
     * of() leaves the dimension at its default; setCamera writes the player's dimension
     * afterwards.
     */
    public static class CameraPoint extends StoredLookPos {
        public String dimension = "minecraft:overworld";

        public static CameraPoint of(class_3222 player) {
            CameraPoint point = new CameraPoint();
            point.set = true;
            point.x = player.method_31477();
            point.y = player.method_31478();
            point.z = player.method_31479();
            point.yaw = player.method_36454();
            point.pitch = player.method_36455();
            return point;
        }
    }
}
