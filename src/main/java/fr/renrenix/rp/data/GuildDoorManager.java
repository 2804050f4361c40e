/*
 * Keeps a persisted registry of guild-locked doors, stored as one JSON file and cached per server
 * instance, and handles player use and lockpicking of them. Player use goes through handleDoorUse,
 * which either hands off to lockpicking, refuses players without a key, or toggles all recorded
 * parts of the door after a short per-player delay. A successful lockpick calls
 * openAfterLockpicking, which opens the door and stores a token, a deadline and snapshots of the
 * opened block states. tickScheduledRelocks later closes the door once that deadline passes,
 * unless the blocks changed or a key holder toggled the door first. Mutating methods edit the
 * cached data in place and then save the whole file.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.lockpicking.LockpickingCooldownPolicy;
import fr.renrenix.rp.lockpicking.LockpickingManager;
import fr.renrenix.rp.utils.OpenableBlockSupport;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_1269;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class GuildDoorManager {
    /**
     * Schema written into new data; a file loaded with a lower schemaVersion is bumped to this
     * value and saved right away.
     */
    private static final int CURRENT_SCHEMA = 5;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Last accepted toggle time per player UUID, in wall-clock milliseconds; kept in memory only,
     * so a restart or clearRuntime forgets it.
     */
    private static final Map<UUID, Long> LAST_TOGGLE = new HashMap<>();
    /**
     * Monotonic relock deadlines keyed by door id, each tied to the token stored on the door; a
     * missing or stale entry is rebuilt from the persisted epoch deadline in tickScheduledRelocks.
     */
    private static final Map<Integer, RuntimeRelock> RUNTIME_RELOCKS = new HashMap<>();
    /**
     * Minimum gap between two key toggles by one player: a toggle at 1000 ms blocks another at
     * 1200 ms (200 < 250) but allows one at 1260 ms.
     */
    private static final long TOGGLE_DELAY_MS = 250L;
    /**
     * Single-entry cache: data is reused only while the same server instance is passed in, and any
     * other server forces a reload from disk.
     */
    private static MinecraftServer cachedServer; private static GuildDoorData cachedData;
    /**
     * Throttle state for relock scans, reset whenever a different server instance starts ticking.
     */
    private static MinecraftServer relockScanServer; private static long previousRelockScanNanos = Long.MIN_VALUE;

    private GuildDoorManager() {}

    /**
     * Registers the door at the requested block under the next free id. Any door already matching
     * that spot, including through its partner leaf, yields ALREADY_REGISTERED with a copy. Parts
     * (both halves plus a mutual double-door partner) are captured now, and a null actor is
     * recorded as Console. The result carries a detached copy, so callers cannot edit the stored
     * entry.
     */
    public static RegistrationResult add(MinecraftServer server, class_3218 world, class_2338 requestedPos, String actor) {
        if (!OpenableBlockSupport.isDoorLike(world.method_8320(requestedPos))) {
            return new RegistrationResult(RegistrationStatus.INVALID_BLOCK, null);
        }
        // Clicking the upper half of a door maps to the block below, so one door yields one stored
        // coordinate.
        class_2338 pos = canonicalPosition(world, requestedPos);
        GuildDoorData data = load(server);
        GuildDoor existing = findAt(data, world, pos);
        if (existing != null) return new RegistrationResult(RegistrationStatus.ALREADY_REGISTERED, existing.copy());
        GuildDoor door = new GuildDoor();
        // normalize keeps nextId above every stored id, so the post-increment hands out an id not
        // yet in the list.
        door.id = data.nextId++;
        door.name = "Porte de Guilde #" + door.id;
        door.world = world.method_27983().method_29177().toString();
        door.x = pos.method_10263();
        door.y = pos.method_10264();
        door.z = pos.method_10260();
        // Block registry id, later compared in tickScheduledRelocks to drop doors whose block was
        // swapped for another type.
        door.blockType = class_7923.field_41175.method_10221(world.method_8320(pos).method_26204()).toString();
        door.parts = collectDoorParts(world, pos);
        door.createdBy = actor == null ? "Console" : actor;
        door.createdAt = System.currentTimeMillis();
        data.doors.add(door);
        save(server, data);
        return new RegistrationResult(RegistrationStatus.ADDED, door.copy());
    }

    /**
     * Removes by id and drops any in-memory relock for it; returns a copy of the removed entry, or
     * null when no door has that id, in which case nothing is saved.
     */
    public static GuildDoor remove(MinecraftServer server, int id) {
        GuildDoorData data = load(server);
        for (int i = 0; i < data.doors.size(); i++) if (data.doors.get(i).id == id) {
            GuildDoor removed = data.doors.remove(i); RUNTIME_RELOCKS.remove(removed.id); save(server, data); return removed.copy();
        }
        return null;
    }

    public static List<GuildDoor> list(MinecraftServer server) {
        // Sorted by id; the returned list and the copies' own lists are unmodifiable because they
        // come from Stream.toList.
        return load(server).doors.stream().sorted(Comparator.comparingInt(door -> door.id)).map(GuildDoor::copy).toList();
    }

    /**
     * Looks the door up through any of its parts; null when an argument is null or no registered
     * door covers the block.
     */
    public static LockpickCooldownInfo lockpickCooldownAt(MinecraftServer server, class_3218 world, class_2338 requestedPos, long nowEpochMillis) {
        if (server == null || world == null || requestedPos == null) return null;
        GuildDoor door = findAt(load(server), world, requestedPos);
        return door == null ? null : cooldownInfo(door, nowEpochMillis);
    }

    /**
     * Ids start at 1, so zero or negative ids short-circuit to null without loading.
     */
    public static LockpickCooldownInfo lockpickCooldownForDoor(MinecraftServer server, int doorId, long nowEpochMillis) {
        if (server == null || doorId <= 0) return null;
        GuildDoor door = findById(load(server), doorId); return door == null ? null : cooldownInfo(door, nowEpochMillis);
    }

    /**
     * Lists only doors whose override is accepted by LockpickingCooldownPolicy.validOverride,
     * ordered by id.
     */
    public static List<LockpickCooldownInfo> lockpickCooldownOverrides(MinecraftServer server, long nowEpochMillis) {
        return load(server).doors.stream().filter(door -> LockpickingCooldownPolicy.validOverride(door.lockpickCooldownOverrideMillis))
                .sorted(Comparator.comparingInt(door -> door.id)).map(door -> cooldownInfo(door, nowEpochMillis)).toList();
    }

    /**
     * Sets a per-door lockpick cooldown. With onlyIfAbsent, an existing valid override is kept and
     * ALREADY_EXISTS is returned. If saving fails, the in-memory value is restored, because save
     * has already cached this data and would otherwise keep serving the unsaved value.
     */
    public static LockpickOverrideResult setLockpickCooldownOverride(MinecraftServer server, class_3218 world, class_2338 requestedPos, long durationMillis, boolean onlyIfAbsent) {
        if (server == null || world == null || requestedPos == null || !LockpickingCooldownPolicy.validOverride(durationMillis)) return new LockpickOverrideResult(LockpickOverrideStatus.INVALID_DURATION, null);
        GuildDoorData data = load(server); GuildDoor door = findAt(data, world, requestedPos);
        if (door == null) return new LockpickOverrideResult(LockpickOverrideStatus.DOOR_NOT_FOUND, null);
        long previous = door.lockpickCooldownOverrideMillis;
        if (!writeLockpickCooldownOverride(door, durationMillis, onlyIfAbsent)) return new LockpickOverrideResult(LockpickOverrideStatus.ALREADY_EXISTS, cooldownInfo(door, System.currentTimeMillis()));
        if (!save(server, data)) { door.lockpickCooldownOverrideMillis = previous; return new LockpickOverrideResult(LockpickOverrideStatus.SAVE_FAILED, null); }
        return new LockpickOverrideResult(LockpickOverrideStatus.SAVED, cooldownInfo(door, System.currentTimeMillis()));
    }

    /**
     * Clears the override back to 0. Returns NOT_CUSTOM when the door has no valid override, and
     * puts the old value back if the save fails.
     */
    public static LockpickOverrideResult clearLockpickCooldownOverride(MinecraftServer server, class_3218 world, class_2338 requestedPos) {
        if (server == null || world == null || requestedPos == null) return new LockpickOverrideResult(LockpickOverrideStatus.DOOR_NOT_FOUND, null);
        GuildDoorData data = load(server); GuildDoor door = findAt(data, world, requestedPos);
        if (door == null) return new LockpickOverrideResult(LockpickOverrideStatus.DOOR_NOT_FOUND, null);
        if (!LockpickingCooldownPolicy.validOverride(door.lockpickCooldownOverrideMillis)) return new LockpickOverrideResult(LockpickOverrideStatus.NOT_CUSTOM, cooldownInfo(door, System.currentTimeMillis()));
        long previous = door.lockpickCooldownOverrideMillis; clearLockpickCooldownOverrideValue(door);
        if (!save(server, data)) { door.lockpickCooldownOverrideMillis = previous; return new LockpickOverrideResult(LockpickOverrideStatus.SAVE_FAILED, null); }
        return new LockpickOverrideResult(LockpickOverrideStatus.REMOVED, cooldownInfo(door, System.currentTimeMillis()));
    }

    /**
     * Starts the cooldown from the door's override or the policy default and reports whether the
     * file was written. The in-memory deadline stays set even when saving fails.
     */
    public static boolean startLockpickCooldown(MinecraftServer server, int doorId, long nowEpochMillis) {
        if (server == null || doorId <= 0) return false;
        GuildDoorData data = load(server); GuildDoor door = findById(data, doorId); if (door == null) return false;
        long duration = LockpickingCooldownPolicy.effectiveDuration(door.lockpickCooldownOverrideMillis);
        door.lockpickCooldownUntilEpochMillis = LockpickingCooldownPolicy.deadline(nowEpochMillis, duration);
        return save(server, data);
    }

    public static boolean isRegisteredDoor(MinecraftServer server, int doorId) {
        return server != null && doorId > 0 && findById(load(server), doorId) != null;
    }

    /**
     * Empties the registry, restarts ids at 1 and forgets toggle and relock runtime state. Returns
     * how many doors were removed.
     */
    public static int reset(MinecraftServer server) {
        GuildDoorData data = load(server);
        int removed = data.doors.size();
        data.doors.clear();
        data.nextId = 1;
        data.schemaVersion = CURRENT_SCHEMA;
        LAST_TOGGLE.clear();
        RUNTIME_RELOCKS.clear();
        save(server, data);
        return removed;
    }

    /**
     * PASS leaves non-door blocks and unregistered doors to normal handling. A registered door is
     * lockpicked when the main hand holds the lockpick item, refused with FAIL when the player has
     * no key, and otherwise toggled for all its parts at once.
     */
    public static class_1269 handleDoorUse(class_3222 player, class_3218 world, class_2338 requestedPos) {
        if (!OpenableBlockSupport.isDoorLike(world.method_8320(requestedPos))) return class_1269.field_5811;
        GuildDoorData data = load(player.method_5682());
        class_2338 pos = canonicalPosition(world, requestedPos);
        GuildDoor door = findAt(data, world, requestedPos);
        if (door == null) return class_1269.field_5811;
        // Lockpicking takes priority over keys: a player with the lockpick in the main hand and a
        // key in the offhand starts lockpicking.
        if (player.method_6047().method_31574(ModItems.CROCHETEUR)) {
            return LockpickingManager.begin(player, world, door.pos(), door.id, door.name) ? class_1269.field_5812 : class_1269.field_5814;
        }
        if (!hasGuildKey(player)) {
            player.method_7353(RpText.error("Cette porte est fermée par la Guilde d'Renrenix."), true);
            player.method_17356(class_3417.field_14731, class_3419.field_15248, 0.65F, 0.9F);
            return class_1269.field_5814;
        }
        long now = System.currentTimeMillis();
        Long lastToggle = LAST_TOGGLE.get(player.method_5667());
        // A rejected click does not refresh the timestamp, so the delay always runs from the last
        // accepted toggle.
        if (lastToggle != null && now - lastToggle < TOGGLE_DELAY_MS) return class_1269.field_5814;
        LAST_TOGGLE.put(player.method_5667(), now);

        // The new state is the inverse of the canonical lower half's current open state.
        boolean open = !isOpen(world, pos);
        boolean dataDirty = false;
        // Refreshes stored parts when the layout changed, for example when a partner leaf was
        // placed beside the door after registration. DoorPart equality includes the role, so a
        // role change also counts.
        List<DoorPart> currentParts = collectDoorParts(world, pos);
        if (!currentParts.isEmpty() && !currentParts.equals(door.parts)) {
            door.parts = currentParts;
            dataDirty = true;
        }
        // A key toggle takes over from a pending lockpick relock, so the door is not closed later
        // behind the key holder.
        if (hasScheduledRelock(door)) {
            clearScheduledRelock(door);
            dataDirty = true;
        }
        setOpen(world, door, open);
        // Open state lives in the world blocks, so the file is written only when parts or relock
        // fields changed.
        if (dataDirty) save(player.method_5682(), data);
        world.method_8396(null, pos, open ? class_3417.field_14664 : class_3417.field_14541, class_3419.field_15245, 1.0F, open ? 1.05F : 0.9F);
        player.method_17356(class_3417.field_15015.comp_349(), class_3419.field_15248, 0.55F, open ? 1.2F : 0.85F);
        player.method_7353(open ? RpText.success("Porte de la Guilde ouverte.") : RpText.error("Porte de la Guilde verrouillée."), true);
        return class_1269.field_5812;
    }

    /**
     * True only when the block is loaded and door-like, is covered by the door with the expected
     * id, has no pending relock and is shut. A pending relock means the door is still open from an
     * earlier lockpick.
     */
    public static boolean isRegisteredDoorClosed(MinecraftServer server, class_3218 world, class_2338 requestedPos, int expectedDoorId) {
        if (server == null || world == null || requestedPos == null || !world.method_22340(requestedPos) || !OpenableBlockSupport.isDoorLike(world.method_8320(requestedPos))) return false;
        GuildDoor door = findAt(load(server), world, requestedPos);
        if (door == null || door.id != expectedDoorId) return false;
        return !hasScheduledRelock(door) && !isOpen(world, canonicalPosition(world, requestedPos));
    }

    // Ouvre la porte après un crochetage réussi et programme son reverrouillage.
    public static boolean openAfterLockpicking(class_3222 player, class_3218 world, class_2338 requestedPos, int expectedDoorId) {
        // The expected id ties the result to the door the lockpick was started on; a different or
        // removed door at this spot fails.
        if (player == null || !isRegisteredDoorClosed(player.method_5682(), world, requestedPos, expectedDoorId)) return false;
        GuildDoorData data = load(player.method_5682()); class_2338 pos = canonicalPosition(world, requestedPos); GuildDoor door = findAt(data, world, pos);
        if (door == null || door.id != expectedDoorId) return false;
        // Deep copy of the parts, so a failed relock or save can restore the previous layout.
        List<DoorPart> previousParts = door.parts.stream().map(DoorPart::copy).toList();
        List<DoorPart> currentParts = collectDoorParts(world, pos); if (!currentParts.isEmpty()) door.parts = currentParts;
        setOpen(world, door, true);
        // Snapshots need every part loaded and open; if any is not, the door is closed again and
        // nothing is saved.
        if (!scheduleRelock(world, door)) {
            rollbackLockpickedOpen(world, door, previousParts);
            return false;
        }
        // Rolling back on a failed write closes the door, so it is not left open without a stored
        // relock.
        if (!save(player.method_5682(), data)) {
            rollbackLockpickedOpen(world, door, previousParts);
            return false;
        }
        world.method_8396(null, pos, class_3417.field_14664, class_3419.field_15245, 1.0F, 0.92F);
        player.method_7353(RpText.success("La serrure cède : porte de la Guilde ouverte."), true);
        return true;
    }

    /**
     * Runs the relock scan only when GuildDoorRelockDeadline.scanDue allows. Each scan first drops
     * loaded doors whose block is no longer door-like or of the registered type. For each
     * remaining door it clears an expired lockpick cooldown and then handles its relock: kept
     * while the world or chunk is unloaded, dropped without touching blocks when the opened states
     * were altered, and closing the door once the monotonic deadline has elapsed. One save covers
     * all changes.
     */
    public static void tickScheduledRelocks(MinecraftServer server) {
        if (server == null) return;
        long nowNanos = System.nanoTime();
        // A new server instance starts with fresh throttle state.
        if (relockScanServer != server) { relockScanServer = server; previousRelockScanNanos = Long.MIN_VALUE; }
        if (!GuildDoorRelockDeadline.scanDue(previousRelockScanNanos, nowNanos)) return;
        previousRelockScanNanos = nowNanos;
        // Retire les portes chargées dont le bloc n'est plus une porte du type enregistré.
        GuildDoorData data = load(server); long nowEpochMillis = System.currentTimeMillis(); boolean dirty = data.doors.removeIf(door -> {
            class_3218 world = world(server, door.world); class_2338 pos = door.pos();
            // Unknown worlds and unloaded chunks keep the door, since its block cannot be checked.
            if (world == null || !world.method_22340(pos)) return false;
            class_2680 current = world.method_8320(pos); String currentType = class_7923.field_41175.method_10221(current.method_26204()).toString();
            // A null or blank blockType accepts any door-like block.
            boolean typeMatches = door.blockType == null || door.blockType.isBlank() || door.blockType.equals(currentType);
            boolean valid = OpenableBlockSupport.isDoorLike(current) && typeMatches;
            if (!valid) RUNTIME_RELOCKS.remove(door.id); return !valid;
        });
        for (GuildDoor door : data.doors) {
            // An expired cooldown deadline is reset to 0 and persisted.
            if (door.lockpickCooldownUntilEpochMillis > 0L && door.lockpickCooldownUntilEpochMillis <= nowEpochMillis) {
                door.lockpickCooldownUntilEpochMillis = 0L; dirty = true;
            }
            // Doors without a complete relock must not keep stale runtime deadlines.
            if (!hasScheduledRelock(door)) { RUNTIME_RELOCKS.remove(door.id); continue; }
            RuntimeRelock runtime = RUNTIME_RELOCKS.get(door.id);
            // Missing after a restart or clearRuntime, or stale when a new token was issued: the
            // deadline is rebuilt from the persisted epoch time through
            // GuildDoorRelockDeadline.restore.
            if (runtime == null || !runtime.token.equals(door.lockpickRelockToken)) {
                runtime = new RuntimeRelock(door.lockpickRelockToken, GuildDoorRelockDeadline.restore(door.lockpickRelockAtEpochMillis, nowEpochMillis, nowNanos));
                RUNTIME_RELOCKS.put(door.id, runtime);
            }
            class_3218 world = world(server, door.world); SnapshotStatus status = snapshotStatus(world, door);
            // Monde ou chunk non chargé : l'échéance est conservée.
            if (status == SnapshotStatus.UNAVAILABLE) continue;
            // REPLACED means a part was closed, changed state or is no longer a stored part since
            // the lockpick, so the relock is abandoned rather than forcing the current blocks
            // shut.
            if (status == SnapshotStatus.REPLACED) {
                clearScheduledRelock(door); dirty = true; continue;
            }
            if (!runtime.deadline.elapsed(nowNanos)) continue;
            // The relock is cleared in the same step as closing, so the next scan does not handle
            // this door again.
            class_2338 soundPos = door.pos(); setOpen(world, door, false); clearScheduledRelock(door); dirty = true;
            world.method_8396(null, soundPos, class_3417.field_14541, class_3419.field_15245, 1.0F, 0.9F);
        }
        if (dirty) save(server, data);
    }

    /**
     * Forgets cached data and all in-memory state. The next load reads the file again, and relock
     * deadlines are rebuilt from stored epoch times.
     */
    public static void clearRuntime() { cachedServer = null; cachedData = null; LAST_TOGGLE.clear(); RUNTIME_RELOCKS.clear(); relockScanServer = null; previousRelockScanNanos = Long.MIN_VALUE; }

    /**
     * First tries a direct match on any stored part or the registered coordinate, using both the
     * raw and the canonical position. Otherwise, in the same world, a door on the same y level at
     * most one block away horizontally, with its chunk loaded, matches if its freshly collected
     * parts now include the requested block. Example: a door registered at (10, 64, 5) before its
     * partner leaf appeared at (11, 64, 5) is still found by clicking the partner, at distance 1.
     */
    private static GuildDoor findAt(GuildDoorData data, class_3218 world, class_2338 pos) {
        String worldId = world.method_27983().method_29177().toString();
        for (GuildDoor door : data.doors) {
            if (door.matches(worldId, pos) || door.matches(worldId, canonicalPosition(world, pos))) return door;
            if (door.world.equals(worldId)) {
                class_2338 canonicalRequested = canonicalPosition(world, pos);
                class_2338 registered = door.pos();
                int horizontalDistance = Math.abs(registered.method_10263() - canonicalRequested.method_10263()) + Math.abs(registered.method_10260() - canonicalRequested.method_10260());
                if (registered.method_10264() != canonicalRequested.method_10264() || horizontalDistance > 1 || !world.method_22340(registered)) continue;
                if (collectDoorParts(world, registered).stream().anyMatch(part -> part.matches(canonicalRequested))) return door;
            }
        }
        return null;
    }

    /**
     * Linear scan returning the first door with this id, or null.
     */
    private static GuildDoor findById(GuildDoorData data, int doorId) { for (GuildDoor door : data.doors) if (door.id == doorId) return door; return null; }

    /**
     * Combines the effective duration, whether a custom override applies and the time left until
     * the stored deadline. The door is copied so the info stays detached.
     */
    private static LockpickCooldownInfo cooldownInfo(GuildDoor door, long nowEpochMillis) {
        boolean custom = LockpickingCooldownPolicy.validOverride(door.lockpickCooldownOverrideMillis);
        long configured = LockpickingCooldownPolicy.effectiveDuration(door.lockpickCooldownOverrideMillis);
        long remaining = LockpickingCooldownPolicy.remaining(door.lockpickCooldownUntilEpochMillis, nowEpochMillis);
        return new LockpickCooldownInfo(door.copy(), configured, custom, remaining);
    }

    /**
     * Returns false and changes nothing for a null door, a duration the policy rejects, or
     * onlyIfAbsent when a valid override is already present.
     */
    static boolean writeLockpickCooldownOverride(GuildDoor door, long durationMillis, boolean onlyIfAbsent) {
        if (door == null || !LockpickingCooldownPolicy.validOverride(durationMillis)) return false;
        if (onlyIfAbsent && LockpickingCooldownPolicy.validOverride(door.lockpickCooldownOverrideMillis)) return false;
        door.lockpickCooldownOverrideMillis = durationMillis; return true;
    }

    /**
     * Returns false and changes nothing when there is no valid override to clear.
     */
    static boolean clearLockpickCooldownOverrideValue(GuildDoor door) {
        if (door == null || !LockpickingCooldownPolicy.validOverride(door.lockpickCooldownOverrideMillis)) return false;
        door.lockpickCooldownOverrideMillis = 0L;
        return true;
    }

    /**
     * Either hand counts: a master key verified by GuildKeyManager, or a plain key or guild key
     * item.
     */
    private static boolean hasGuildKey(class_3222 player) {
        boolean signedKey = GuildKeyManager.verifyRenrenixMasterKey(player.method_6047(), player.method_5682()) || GuildKeyManager.verifyRenrenixMasterKey(player.method_6079(), player.method_5682());
        if (signedKey) return true;
        return player.method_6047().method_31574(ModItems.CLE) || player.method_6079().method_31574(ModItems.CLE) || player.method_6047().method_31574(ModItems.CLE_GUILDE) || player.method_6079().method_31574(ModItems.CLE_GUILDE);
    }

    /**
     * Returns the block below for an upper door half and an immutable copy of pos otherwise, so
     * stored and compared coordinates refer to the lower half.
     */
    private static class_2338 canonicalPosition(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        if (state.method_28498(class_2741.field_12533) && state.method_11654(class_2741.field_12533) == class_2756.field_12609) return pos.method_10074();
        return pos.method_10062();
    }

    /**
     * False for any block that is not door-like or has no open property.
     */
    private static boolean isOpen(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        return OpenableBlockSupport.isDoorLike(state) && state.method_28498(class_2741.field_12537) && state.method_11654(class_2741.field_12537);
    }

    /**
     * Parts that are no longer door-like are skipped rather than failing the whole operation.
     */
    private static void setOpen(class_3218 world, GuildDoor door, boolean open) {
        for (DoorPart part : door.parts) {
            class_2338 partPos = part.pos();
            class_2680 state = world.method_8320(partPos);
            if (OpenableBlockSupport.isDoorLike(state)) {
                OpenableBlockSupport.setOpen(world, partPos, open);
            }
        }
    }

    /**
     * The deadline is started from both clocks: its epoch expiry is persisted, and the Deadline
     * itself is checked against System.nanoTime during ticks. A fresh random token identifies this
     * relock. captureOpenSnapshots returns an empty list when any part is unloaded or closed, so a
     * count that differs from the part count clears the relock and returns false.
     */
    private static boolean scheduleRelock(class_3218 world, GuildDoor door) {
        GuildDoorRelockDeadline.Deadline deadline = GuildDoorRelockDeadline.start(System.currentTimeMillis(), System.nanoTime());
        door.lockpickRelockToken = UUID.randomUUID().toString();
        door.lockpickRelockAtEpochMillis = deadline.expiresAtEpochMillis();
        door.lockpickOpenedStates = captureOpenSnapshots(world, door);
        if (door.lockpickOpenedStates.size() != door.parts.size()) {
            clearScheduledRelock(door);
            return false;
        }
        RUNTIME_RELOCKS.put(door.id, new RuntimeRelock(door.lockpickRelockToken, deadline));
        return true;
    }

    /**
     * Closes all parts, clears the relock and restores the parts recorded before lockpicking.
     */
    private static void rollbackLockpickedOpen(class_3218 world, GuildDoor door, List<DoorPart> previousParts) {
        setOpen(world, door, false);
        clearScheduledRelock(door);
        door.parts = new ArrayList<>(previousParts);
    }

    /**
     * Records the exact state of each open part; an empty list signals failure.
     */
    private static List<DoorStateSnapshot> captureOpenSnapshots(class_3218 world, GuildDoor door) {
        List<DoorStateSnapshot> snapshots = new ArrayList<>(door.parts.size());
        for (DoorPart part : door.parts) {
            class_2338 pos = part.pos();
            if (!world.method_22340(pos)) return List.of();
            class_2680 state = world.method_8320(pos);
            if (!OpenableBlockSupport.isDoorLike(state) || !state.method_28498(class_2741.field_12537) || !state.method_11654(class_2741.field_12537)) return List.of();
            // The signature includes the full block state, so any later property change breaks the
            // match.
            snapshots.add(new DoorStateSnapshot(part.x, part.y, part.z, stateSignature(state)));
        }
        return snapshots;
    }

    /**
     * UNAVAILABLE when the world is unknown or any snapshot block is unloaded, so the decision
     * waits. REPLACED when snapshot and part counts differ, or a block is no longer door-like, is
     * closed, has a different state signature, or is no longer a stored part. MATCHED otherwise.
     */
    private static SnapshotStatus snapshotStatus(class_3218 world, GuildDoor door) {
        if (world == null || door.lockpickOpenedStates.size() != door.parts.size()) return world == null ? SnapshotStatus.UNAVAILABLE : SnapshotStatus.REPLACED;
        for (DoorStateSnapshot snapshot : door.lockpickOpenedStates) {
            class_2338 pos = snapshot.pos();
            if (!world.method_22340(pos)) return SnapshotStatus.UNAVAILABLE;
            class_2680 state = world.method_8320(pos);
            if (!OpenableBlockSupport.isDoorLike(state)
                    || !state.method_28498(class_2741.field_12537) || !state.method_11654(class_2741.field_12537)
                    || !Objects.equals(snapshot.stateSignature, stateSignature(state))
                    || door.parts.stream().noneMatch(part -> part.matches(pos))) {
                return SnapshotStatus.REPLACED;
            }
        }
        return SnapshotStatus.MATCHED;
    }

    /**
     * Registry id and the state's string form joined by a pipe, compared as text.
     */
    private static String stateSignature(class_2680 state) {
        return class_7923.field_41175.method_10221(state.method_26204()) + "|" + state;
    }

    /**
     * A relock counts only when all its fields are set: a positive deadline, a non-blank token and
     * at least one snapshot.
     */
    private static boolean hasScheduledRelock(GuildDoor door) {
        return door.lockpickRelockAtEpochMillis > 0L && door.lockpickRelockToken != null && !door.lockpickRelockToken.isBlank() && door.lockpickOpenedStates != null && !door.lockpickOpenedStates.isEmpty();
    }

    /**
     * Resets the persisted relock fields and the runtime entry together, so neither outlives the
     * other.
     */
    private static void clearScheduledRelock(GuildDoor door) {
        RUNTIME_RELOCKS.remove(door.id);
        door.lockpickRelockAtEpochMillis = 0L;
        door.lockpickRelockToken = "";
        door.lockpickOpenedStates = new ArrayList<>();
    }

    /**
     * A null or unparsable world id gives null, as does a world the server does not have.
     */
    private static class_3218 world(MinecraftServer server, String worldId) {
        class_2960 id = class_2960.method_12829(worldId == null ? "" : worldId);
        if (id == null) return null; return server.method_3847(class_5321.method_29179(class_7924.field_41223, id));
    }

    /**
     * Starts at the canonical lower half and adds a partner leaf only for two-block doors. Roles
     * are "principale" and "jumelée", each with " haute" added for the upper block.
     */
    private static List<DoorPart> collectDoorParts(class_3218 world, class_2338 originPos) {
        class_2338 origin = canonicalPosition(world, originPos); class_2680 originState = world.method_8320(origin);
        List<DoorPart> parts = new ArrayList<>(); addPhysicalParts(world, parts, origin, "principale");
        // Blocks without the half property get no partner search and only their own parts.
        if (!originState.method_28498(class_2741.field_12533)) return parts;
        class_2338 partner = mutualDoubleDoorPartner(world, origin, originState); if (partner != null) addPhysicalParts(world, parts, partner, "jumelée");
        return parts;
    }

    /**
     * Pairing must hold both ways: the origin sees exactly one candidate, and that candidate sees
     * exactly the origin. With three matching doors in a row, the middle one sees two candidates,
     * so none of the three gets a partner.
     */
    private static class_2338 mutualDoubleDoorPartner(class_3218 world, class_2338 origin, class_2680 originState) {
        List<class_2338> candidates = compatibleDoorPartners(world, origin, originState); if (candidates.size() != 1) return null; class_2338 candidate = candidates.get(0);
        class_2680 candidateState = world.method_8320(candidate); List<class_2338> reverse = compatibleDoorPartners(world, candidate, candidateState);
        return reverse.size() == 1 && reverse.get(0).equals(origin) ? candidate : null;
    }

    /**
     * The origin must be a lower half with facing and hinge properties, else the list is empty.
     * Candidates are the two neighbours across the facing (east and west when facing lies on the Z
     * axis, else north and south). Each is kept only if loaded, of the same block, with the same
     * facing, the other hinge side and a lower half.
     */
    private static List<class_2338> compatibleDoorPartners(class_3218 world, class_2338 origin, class_2680 originState) {
        if (!originState.method_28498(class_2741.field_12481) || !originState.method_28498(class_2741.field_12520) || !originState.method_28498(class_2741.field_12533) || originState.method_11654(class_2741.field_12533) != class_2756.field_12607) return List.of();
        class_2350 facing = originState.method_11654(class_2741.field_12481); List<class_2338> sides = facing.method_10166() == class_2350.class_2351.field_11051 ? List.of(origin.method_10078(), origin.method_10067()) : List.of(origin.method_10095(), origin.method_10072());
        List<class_2338> compatible = new ArrayList<>(2);
        for (class_2338 candidate : sides) {
            if (!world.method_22340(candidate)) continue; class_2680 candidateState = world.method_8320(candidate);
            if (candidateState.method_26204() != originState.method_26204() || !candidateState.method_28498(class_2741.field_12481) || candidateState.method_11654(class_2741.field_12481) != facing || !candidateState.method_28498(class_2741.field_12520) || candidateState.method_11654(class_2741.field_12520) == originState.method_11654(class_2741.field_12520) || !candidateState.method_28498(class_2741.field_12533) || candidateState.method_11654(class_2741.field_12533) != class_2756.field_12607) continue;
            compatible.add(candidate.method_10062());
        }
        return compatible;
    }

    /**
     * Adds the block above only when the base has the half property and the block above is
     * door-like; that part gets the " haute" role suffix.
     */
    private static void addPhysicalParts(class_3218 world, List<DoorPart> parts, class_2338 base, String role) {
        addPart(parts, base, role); class_2680 state = world.method_8320(base);
        if (!state.method_28498(class_2741.field_12533)) return; class_2338 above = base.method_10084(); if (OpenableBlockSupport.isDoorLike(world.method_8320(above))) addPart(parts, above, role + " haute");
    }

    /**
     * Skips positions already listed, so a block reached twice is not added twice.
     */
    private static void addPart(List<DoorPart> parts, class_2338 pos, String role) {
        if (parts.stream().noneMatch(part -> part.matches(pos))) parts.add(new DoorPart(pos.method_10263(), pos.method_10264(), pos.method_10260(), role));
    }

    /**
     * Cached data is normalized again on each access because callers edit it in place between
     * saves. SafeJsonStorage is given the file, a fresh-data factory and normalize.
     */
    private static GuildDoorData load(MinecraftServer server) {
        if (cachedServer == server && cachedData != null) {
            normalize(cachedData);
            return cachedData;
        }
        GuildDoorData data = SafeJsonStorage.load(file(server), GSON, GuildDoorData.class, GuildDoorData::new, GuildDoorManager::normalize, "guild-doors.json");
        cachedServer = server;
        cachedData = data;
        // Older files are upgraded in place by rewriting them with the current schema.
        if (data.schemaVersion < CURRENT_SCHEMA) {
            data.schemaVersion = CURRENT_SCHEMA;
            save(server, data);
        }
        return data;
    }

    /**
     * Normalizes before writing and caches data whatever the outcome, so a caller that needs the
     * old state after a failed write must restore fields itself, as the override setters do.
     */
    private static boolean save(MinecraftServer server, GuildDoorData data) {
        normalize(data);
        boolean saved = SafeJsonStorage.save(file(server), GSON, data, "portes de la Guilde d'Renrenix");
        cachedServer = server; cachedData = data;
        return saved;
    }

    /**
     * Drops null entries, non-positive ids and entries without a world, then raises nextId above
     * the highest id: nextId 3 with ids up to 7 becomes 8. Each door gets a cleaned name, at least
     * one part at its own coordinate, a snapshot list, a zeroed invalid override and a
     * non-negative cooldown deadline.
     */
    private static void normalize(GuildDoorData data) {
        if (data.doors == null) data.doors = new ArrayList<>();
        data.doors.removeIf(entry -> entry == null || entry.id <= 0 || entry.world == null || entry.world.isBlank());
        int highestId = data.doors.stream().mapToInt(entry -> entry.id).max().orElse(0);
        data.nextId = Math.max(Math.max(1, data.nextId), highestId + 1);
        for (GuildDoor door : data.doors) {
            door.name = cleanName(door.name, door.id);
            if (door.parts == null || door.parts.isEmpty()) { door.parts = new ArrayList<>(); door.parts.add(new DoorPart(door.x, door.y, door.z, "principale")); }
            if (door.lockpickOpenedStates == null) door.lockpickOpenedStates = new ArrayList<>();
            if (!LockpickingCooldownPolicy.validOverride(door.lockpickCooldownOverrideMillis)) door.lockpickCooldownOverrideMillis = 0L;
            if (door.lockpickCooldownUntilEpochMillis < 0L) door.lockpickCooldownUntilEpochMillis = 0L;
            // Un reverrouillage incomplet est effacé entièrement.
            if (!hasScheduledRelock(door) && (door.lockpickRelockAtEpochMillis != 0L || (door.lockpickRelockToken != null && !door.lockpickRelockToken.isEmpty()) || !door.lockpickOpenedStates.isEmpty())) {
                clearScheduledRelock(door);
            }
        }
    }

    /**
     * Collapses whitespace runs, falls back to the default name when blank and truncates to 64
     * characters: "  Porte   Nord " becomes "Porte Nord".
     */
    private static String cleanName(String name, int id) { String clean = name == null ? "" : name.trim().replaceAll("\\s+", " "); if (clean.isBlank()) clean = "Porte de Guilde #" + id; return clean.length() <= 64 ? clean : clean.substring(0, 64); }

    /**
     * The file sits at renrenix-rp/guild-doors.json under a server save path.
     */
    private static Path file(MinecraftServer server) { return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("guild-doors.json"); }

    public enum RegistrationStatus { ADDED, ALREADY_REGISTERED, INVALID_BLOCK }

    /**
     * door is null for INVALID_BLOCK and a detached copy otherwise.
     */
    public record RegistrationResult(RegistrationStatus status, GuildDoor door) {}

    /**
     * active is true while remainingMillis is above zero.
     */
    public record LockpickCooldownInfo(GuildDoor door, long configuredDurationMillis, boolean custom, long remainingMillis) { public boolean active() { return remainingMillis > 0L; } }

    public enum LockpickOverrideStatus { SAVED, REMOVED, ALREADY_EXISTS, NOT_CUSTOM, DOOR_NOT_FOUND, INVALID_DURATION, SAVE_FAILED }

    /**
     * info is null for DOOR_NOT_FOUND, INVALID_DURATION and SAVE_FAILED.
     */
    public record LockpickOverrideResult(LockpickOverrideStatus status, LockpickCooldownInfo info) {}

    /**
     * Serialized by Gson as-is. x, y and z hold the canonical position taken at registration,
     * while parts lists every block that is toggled.
     */
    public static final class GuildDoor {
        public int id; public String name = ""; public String world = "";
        public int x; public int y; public int z; public String blockType = ""; public String createdBy = ""; public long createdAt;
        public List<DoorPart> parts = new ArrayList<>();
        public long lockpickRelockAtEpochMillis; public String lockpickRelockToken = ""; public List<DoorStateSnapshot> lockpickOpenedStates = new ArrayList<>();
        public long lockpickCooldownOverrideMillis; public long lockpickCooldownUntilEpochMillis;
        public class_2338 pos() { return new class_2338(x, y, z); }
        public String format() { return "#" + id + " · " + world + " · " + x + " " + y + " " + z; }
        /**
         * Matches any stored part or the registered coordinate, only within the same world id.
         */
        private boolean matches(String worldId, class_2338 pos) { return world.equals(worldId) && (parts.stream().anyMatch(part -> part.matches(pos)) || x == pos.method_10263() && y == pos.method_10264() && z == pos.method_10260()); }
        /**
         * Deep copy whose part and snapshot lists are unmodifiable.
         */
        private GuildDoor copy() { GuildDoor copy = new GuildDoor(); copy.id = id; copy.name = name; copy.world = world; copy.x = x; copy.y = y; copy.z = z; copy.blockType = blockType; copy.createdBy = createdBy; copy.createdAt = createdAt; copy.parts = parts.stream().map(DoorPart::copy).toList(); copy.lockpickRelockAtEpochMillis = lockpickRelockAtEpochMillis; copy.lockpickRelockToken = lockpickRelockToken; copy.lockpickOpenedStates = lockpickOpenedStates.stream().map(DoorStateSnapshot::copy).toList(); copy.lockpickCooldownOverrideMillis = lockpickCooldownOverrideMillis; copy.lockpickCooldownUntilEpochMillis = lockpickCooldownUntilEpochMillis; return copy; }
    }

    /**
     * Persisted state of one part as it was right after a lockpick, compared by snapshotStatus.
     */
    public static final class DoorStateSnapshot { public int x; public int y; public int z; public String stateSignature = ""; public DoorStateSnapshot() {} private DoorStateSnapshot(int x,int y,int z,String stateSignature) { this.x=x; this.y=y; this.z=z; this.stateSignature=stateSignature; } private class_2338 pos() { return new class_2338(x,y,z); } private DoorStateSnapshot copy() { return new DoorStateSnapshot(x,y,z,stateSignature); } }
    private enum SnapshotStatus { MATCHED, REPLACED, UNAVAILABLE }

    /**
     * Pairs a door's relock token with its monotonic deadline, so a new token invalidates the old
     * entry.
     */
    private record RuntimeRelock(String token, GuildDoorRelockDeadline.Deadline deadline) {}

    /**
     * One block toggled with the door; equality covers both position and role.
     */
    public static final class DoorPart {
        public int x; public int y; public int z; public String role = "";
        public DoorPart() {} private DoorPart(int x, int y, int z, String role) { this.x=x; this.y=y; this.z=z; this.role=role; }
        private class_2338 pos() { return new class_2338(x, y, z); }
        private boolean matches(class_2338 pos) { return x == pos.method_10263() && y == pos.method_10264() && z == pos.method_10260(); }
        @Override public boolean equals(Object other) { if (this == other) return true; return other instanceof DoorPart part && x == part.x && y == part.y && z == part.z && Objects.equals(role, part.role); }
        @Override public int hashCode() { return Objects.hash(x, y, z, role); }
        private DoorPart copy() { return new DoorPart(x, y, z, role); }
    }

    /**
     * Root object of the JSON file.
     */
    private static final class GuildDoorData { private int schemaVersion = CURRENT_SCHEMA; private int nextId = 1; private List<GuildDoor> doors = new ArrayList<>(); }
}
