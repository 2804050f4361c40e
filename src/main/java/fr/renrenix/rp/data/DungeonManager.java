/*
 * Stores dungeon definitions and each player's re-entry cooldowns in a JSON file, and runs live
 * dungeons from static maps keyed by dungeon id. Admin setters load the file, change and clamp one
 * dungeon, then save; changes to waves or boss health also remove that dungeon's mobs and run
 * state. tickAutomation sends players who fail access checks back to the entrance, then steps each
 * occupied or active dungeon through a group countdown, waves room by room, a boss, and a
 * completion that pays the whole group or nobody before a reset countdown. Dungeons without waves
 * instead keep one mob spawner and a respawning boss going. Boss bars and particle previews
 * refresh in their own ticks.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.guild.GuildRank;
import fr.renrenix.rp.guild.RankedContentAccessPolicy;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1259;
import net.minecraft.class_1263;
import net.minecraft.class_1267;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3730;
import net.minecraft.class_5134;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class DungeonManager {
    /**
     * Used only by load and save, so dungeons.json is written pretty-printed.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Throttle table for repeated chat messages: the value is the last send time in epoch ms. Keys
     * are built by each sender ("wave-gate:uuid:id", "wave-issue:id:wave", "reward-space:id",
     * "dungeon-rule:uuid:id", and a bare "uuid:id" in rollbackToEntrance). pruneRuntime drops
     * entries older than five minutes, and clearPlayerRuntime drops every key containing the
     * player's UUID.
     */
    private static final Map<String, Long> AUTO_MESSAGE_COOLDOWNS = new HashMap<>();
    /**
     * Epoch ms before which the waveless spawner may not spawn again. It moves forward only after
     * a spawn succeeds, so a failed spawn is retried on the next tick.
     */
    private static final Map<Integer, Long> NEXT_MOB_SPAWN = new HashMap<>();
    /**
     * Epoch ms before which a waveless dungeon may spawn its next boss. It is set when a boss
     * spawns, not when it dies, and resetRun leaves it in place.
     */
    private static final Map<Integer, Long> NEXT_BOSS_SPAWN = new HashMap<>();
    /**
     * UUID of the last mob spawnMob created with the boss flag, per dungeon. Run bosses are
     * recorded here as well, which is why tickBossBars can fall back to it.
     */
    private static final Map<Integer, UUID> ACTIVE_BOSSES = new HashMap<>();
    /**
     * Max health recorded at spawn time for each boss UUID. Boss bars and phase thresholds divide
     * by this value, and use the entity's own max health only when no entry exists.
     */
    private static final Map<UUID, Float> BOSS_MAX_HEALTH = new HashMap<>();
    /**
     * Per-dungeon bitmask of boss phases already fired. triggerBossPhase sets bit 1 << phase, so
     * phases 1 to 3 use the values 2, 4 and 8.
     */
    private static final Map<Integer, Integer> BOSS_PHASE_MASKS = new HashMap<>();
    /**
     * Live run per dungeon. If an entry exists, a group is engaged, and outsiders who walk in are
     * sent back to the entrance.
     */
    private static final Map<Integer, DungeonRun> RUNS = new HashMap<>();
    /**
     * UUIDs of mobs that spawnMob created for a dungeon, or that the tag scan found again.
     * containDungeonEntities walks this set every automation tick.
     */
    private static final Map<Integer, Set<UUID>> DUNGEON_MOBS = new HashMap<>();
    /**
     * At most one boss bar per dungeon, reused for every state (preparation, waves, boss, reset).
     * bossBar creates the bar lazily, and clearBossBar or clearRuntime drops it.
     */
    private static final Map<Integer, class_3213> BOSS_BARS = new HashMap<>();
    /**
     * Epoch ms when a finished or aborted run's reset countdown ends. While that time is in the
     * future, players near the entrance are pushed back out and see a countdown bar.
     */
    private static final Map<Integer, Long> NEXT_RUN_START = new HashMap<>();
    /**
     * Gathering countdown that runs before a wave-based run starts. Players inside during the
     * countdown become the run's participants.
     */
    private static final Map<Integer, DungeonPreparation> PREPARING_RUNS = new HashMap<>();
    /**
     * Particle previews keyed by the viewing player's UUID. tickPreviews removes a preview when
     * the player is offline, the preview has expired, or the dungeon has been deleted.
     */
    private static final Map<UUID, Preview> PREVIEWS = new HashMap<>();
    /**
     * Length of the gathering countdown. It is also one of the announced seconds and the divisor
     * for the preparation bar's progress.
     */
    private static final int DUNGEON_GROUP_START_SECONDS = 15;
    /**
     * Added by spawnMob to every mob it spawns, for any dungeon. The scans in clearDungeonEntities
     * and scanTrackedDungeonMobs search for it.
     */
    private static final String DUNGEON_TAG = "renrenix_dungeon";
    private static final String WAVE_TAG = "renrenix_dungeon_wave";
    private static final String BOSS_TAG = "renrenix_dungeon_boss";
    /**
     * Followed by the dungeon id (negative ids become 0), so a mob's tags tie it to one dungeon.
     * Only scanTrackedDungeonMobs looks for this tag.
     */
    private static final String DUNGEON_ID_TAG_PREFIX = "renrenix_dungeon_id_";
    /**
     * Followed by the wave number. waveForMob parses the number back out to find the room that
     * confines the mob.
     */
    private static final String WAVE_TAG_PREFIX = "renrenix_dungeon_wave_";
    /**
     * Counts tickPreviews calls that find active previews. Particles are drawn on every tenth such
     * call.
     */
    private static int previewTicker = 0;

    private DungeonManager() {
    }

    /**
     * Runtime state only: each boss bar gets method_14094 (the same call clearBossBar makes), and
     * then every map is emptied. Dungeons and cooldowns on disk are left untouched.
     */
    public static void clearRuntime() {
        for (class_3213 bar : BOSS_BARS.values()) bar.method_14094();
        AUTO_MESSAGE_COOLDOWNS.clear();
        NEXT_MOB_SPAWN.clear();
        NEXT_BOSS_SPAWN.clear();
        ACTIVE_BOSSES.clear();
        BOSS_MAX_HEALTH.clear();
        BOSS_PHASE_MASKS.clear();
        RUNS.clear();
        DUNGEON_MOBS.clear();
        BOSS_BARS.clear();
        NEXT_RUN_START.clear();
        PREPARING_RUNS.clear();
        PREVIEWS.clear();
        previewTicker = 0;
    }

    /**
     * The cutoff is five minutes back. For example, with now = 1,000,000 the cutoff is 700,000, so
     * a message throttled at 650,000 is forgotten. Empty mob sets are removed so the next
     * containment pass rescans. Other maps are left alone.
     */
    public static void pruneRuntime(long now) {
        long cutoff = now - 300_000L;
        AUTO_MESSAGE_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() < cutoff);
        DUNGEON_MOBS.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue().isEmpty());
    }

    /**
     * Returns true for a run participant who has not abandoned, or for a member of a gathering
     * group. A null player returns false.
     */
    public static boolean isParticipating(class_3222 player) {
        if (player == null) return false;
        UUID uuid = player.method_5667();
        for (DungeonRun run : RUNS.values()) {
            if (run != null && run.participants.contains(uuid) && !run.abandonedPlayers.contains(uuid)) return true;
        }
        for (DungeonPreparation preparation : PREPARING_RUNS.values()) {
            if (preparation != null && preparation.participants.contains(uuid)) return true;
        }
        return false;
    }

    /**
     * The id is one more than the highest existing id, so deleting the highest dungeon lets its id
     * be handed out again. Only the entrance, name and creation time are set; zone, spawns and
     * waves stay undefined. maxRankGap starts at 3 here, while the field itself defaults to null.
     */
    public static Dungeon create(class_3218 world, class_243 entrance, String name) {
        DungeonData data = load(world.method_8503());
        Dungeon dungeon = new Dungeon();
        dungeon.id = data.nextId();
        dungeon.name = cleanName(name);
        dungeon.world = world.method_27983().method_29177().toString();
        dungeon.x = entrance.field_1352;
        dungeon.y = entrance.field_1351;
        dungeon.z = entrance.field_1350;
        dungeon.maxRankGap = 3;
        dungeon.createdAt = Instant.now().toString();
        data.dungeons.add(dungeon);
        save(world.method_8503(), data);
        return dungeon;
    }

    /**
     * Returns false without saving when no dungeon has this id. Otherwise it removes the dungeon's
     * cooldown entry (keyed by the id as a string) from every player's cooldown map, clears all
     * runtime state for the id, drops the bar, and saves.
     */
    public static boolean delete(MinecraftServer server, int id) {
        DungeonData data = load(server);
        boolean removed = data.dungeons.removeIf(dungeon -> dungeon.id == id);
        if (!removed) return false;
        for (Map<String, Long> cooldowns : data.cooldowns.values()) {
            cooldowns.remove(String.valueOf(id));
        }
        NEXT_MOB_SPAWN.remove(id);
        NEXT_BOSS_SPAWN.remove(id);
        BOSS_PHASE_MASKS.remove(id);
        DUNGEON_MOBS.remove(id);
        UUID activeBoss = ACTIVE_BOSSES.remove(id);
        if (activeBoss != null) BOSS_MAX_HEALTH.remove(activeBoss);
        DungeonRun run = RUNS.remove(id);
        if (run != null && run.bossUuid != null) BOSS_MAX_HEALTH.remove(run.bossUuid);
        NEXT_RUN_START.remove(id);
        PREPARING_RUNS.remove(id);
        clearBossBar(id);
        save(server, data);
        return true;
    }

    public static List<Dungeon> list(MinecraftServer server) {
        DungeonData data = load(server);
        // Sorts the freshly loaded list in place by id and returns it. Nothing is saved.
        data.dungeons.sort(Comparator.comparingInt(dungeon -> dungeon.id));
        return data.dungeons;
    }

    public static Dungeon get(MinecraftServer server, int id) {
        return find(load(server), id);
    }

    /**
     * Returns null for an unknown id. The duration is clamped to 5..120 s: asking for 200 gives
     * 120, so the preview expires at now + 120,000 ms. A new call replaces the player's previous
     * preview.
     */
    public static Dungeon preview(class_3222 player, int id, int seconds) {
        Dungeon dungeon = find(load(player.method_5682()), id);
        if (dungeon == null) return null;
        Preview preview = new Preview();
        preview.dungeonId = id;
        preview.expiresAt = System.currentTimeMillis() + Math.max(5, Math.min(120, seconds)) * 1000L;
        PREVIEWS.put(player.method_5667(), preview);
        return dungeon;
    }

    /**
     * Draws outlines on every tenth call that finds active previews, and loads the data once for
     * that call. Expired previews, previews of offline players and previews of deleted dungeons
     * are removed inside the same removeIf.
     */
    public static void tickPreviews(MinecraftServer server) {
        if (PREVIEWS.isEmpty()) return;
        if (++previewTicker < 10) return;
        previewTicker = 0;
        long now = System.currentTimeMillis();
        DungeonData data = load(server);
        PREVIEWS.entrySet().removeIf(entry -> {
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            Preview preview = entry.getValue();
            if (player == null || preview.expiresAt <= now) return true;
            Dungeon dungeon = find(data, preview.dungeonId);
            if (dungeon == null) return true;
            drawPreview(server, player, dungeon);
            return false;
        });
    }

    /**
     * Returns null for an unknown id. Entities are removed before resetRun because
     * clearDungeonEntities reads the UUIDs kept in RUNS and ACTIVE_BOSSES. Nothing persistent
     * changes, so nothing is saved.
     */
    public static Dungeon reset(MinecraftServer server, int id) {
        Dungeon dungeon = find(load(server), id);
        if (dungeon == null) return null;
        clearDungeonEntities(server, dungeon);
        resetRun(id);
        NEXT_MOB_SPAWN.remove(id);
        NEXT_BOSS_SPAWN.remove(id);
        NEXT_RUN_START.remove(id);
        // Runs after the run was reset. Only players who pass the access checks are moved here;
        // tickAutomation handles the others.
        for (class_3222 player : allowedPlayersInside(load(server), server, dungeon)) {
            rollbackToEntrance(player, dungeon, "Le donjon a été réinitialisé.");
        }
        return dungeon;
    }

    public static Dungeon setEntrance(class_3218 world, int id, class_243 entrance) {
        DungeonData data = load(world.method_8503());
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        dungeon.world = world.method_27983().method_29177().toString();
        dungeon.x = entrance.field_1352;
        dungeon.y = entrance.field_1351;
        dungeon.z = entrance.field_1350;
        save(world.method_8503(), data);
        return dungeon;
    }

    /**
     * The reputation is clamped to -100..100 (150 becomes 100), and the rank is normalized by
     * GuildRank. Gap and escort settings are left as they are.
     */
    public static Dungeon setRequirement(MinecraftServer server, int id, String minRank, int minReputation) {
        DungeonData data = load(server);
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        dungeon.minRank = GuildRank.normalize(minRank);
        dungeon.minReputation = Math.max(-100, Math.min(100, minReputation));
        save(server, data);
        return dungeon;
    }

    /**
     * Same as setRequirement, and also sets the rank gap and escort count, each normalized by
     * RankedContentAccessPolicy.
     */
    public static Dungeon setAccessRequirement(MinecraftServer server, int id, String recommendedRank, int minReputation,
            int maxRankGap, int requiredEscorts) {
        DungeonData data = load(server);
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        dungeon.minRank = GuildRank.normalize(recommendedRank);
        dungeon.minReputation = Math.max(-100, Math.min(100, minReputation));
        dungeon.maxRankGap = RankedContentAccessPolicy.normalizeGap(maxRankGap);
        dungeon.requiredEscorts = RankedContentAccessPolicy.normalizeEscortCount(requiredEscorts);
        save(server, data);
        return dungeon;
    }

    /**
     * Negative values become 0. With 0, markCooldown records nothing when the run completes.
     */
    public static Dungeon setCooldown(MinecraftServer server, int id, int minutes) {
        DungeonData data = load(server);
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        dungeon.cooldownMinutes = Math.max(0, minutes);
        save(server, data);
        return dungeon;
    }

    /**
     * Clamped to 0..3600 s. With 0, no reset countdown follows completion or abort, so a new
     * gathering can start on the next tick.
     */
    public static Dungeon setResetCooldown(MinecraftServer server, int id, int seconds) {
        DungeonData data = load(server);
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        dungeon.resetCooldownSeconds = Math.max(0, Math.min(3600, seconds));
        save(server, data);
        return dungeon;
    }

    /**
     * The coin type is normalized by MoneyManager. Negative coin amounts become 0, and reputation
     * is clamped to -100..100.
     */
    public static Dungeon setReward(MinecraftServer server, int id, String coinType, int coinAmount, int reputationReward) {
        DungeonData data = load(server);
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        dungeon.rewardCoinType = MoneyManager.normalizeCoinType(coinType);
        dungeon.rewardCoinAmount = Math.max(0, coinAmount);
        dungeon.reputationReward = Math.max(-100, Math.min(100, reputationReward));
        save(server, data);
        return dungeon;
    }

    /**
     * If method_8321 at the position is not a class_1263 inventory, the default state of
     * class_2246.field_10034 is placed there first, so rewardChestInventory can later resolve an
     * inventory. The chest world is the world passed in, not necessarily the entrance world.
     */
    public static Dungeon setRewardChest(class_3218 world, int id, class_2338 pos) {
        DungeonData data = load(world.method_8503());
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        class_2338 cleanPos = pos.method_10062();
        if (!(world.method_8321(cleanPos) instanceof class_1263)) {
            world.method_8501(cleanPos, class_2246.field_10034.method_9564());
        }
        dungeon.rewardChestDefined = true;
        dungeon.rewardChestWorld = world.method_27983().method_29177().toString();
        dungeon.rewardChestX = cleanPos.method_10263();
        dungeon.rewardChestY = cleanPos.method_10264();
        dungeon.rewardChestZ = cleanPos.method_10260();
        save(world.method_8503(), data);
        return dungeon;
    }

    /**
     * Only clears the flag; the stored coordinates remain. Later proofs then go to players
     * directly through giveOrDrop.
     */
    public static Dungeon clearRewardChest(MinecraftServer server, int id) {
        DungeonData data = load(server);
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        dungeon.rewardChestDefined = false;
        save(server, data);
        return dungeon;
    }

    /**
     * The boss mob id goes through MobZoneManager.normalizeMob. An already spawned boss is not
     * replaced.
     */
    public static Dungeon setBoss(MinecraftServer server, int id, String mob) {
        DungeonData data = load(server);
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        dungeon.bossMob = MobZoneManager.normalizeMob(mob);
        save(server, data);
        return dungeon;
    }

    /**
     * Aliases collapse to five types through normalizeBossAttackType, and unknown text becomes
     * "renforts". Power is clamped to 1..10.
     */
    public static Dungeon setBossAttack(MinecraftServer server, int id, String attackType, int power) {
        DungeonData data = load(server);
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        dungeon.bossAttackType = normalizeBossAttackType(attackType);
        dungeon.bossAttackPower = Math.max(1, Math.min(10, power));
        save(server, data);
        return dungeon;
    }

    /**
     * Clamped to 0..10000. With 0, spawnMob keeps the mob's own max health. The current run and
     * its mobs are cleared, so the next boss spawns with the new value.
     */
    public static Dungeon setBossHealth(MinecraftServer server, int id, int health) {
        DungeonData data = load(server);
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        dungeon.bossHealth = Math.max(0, Math.min(10_000, health));
        clearDungeonEntities(server, dungeon);
        resetRun(id);
        save(server, data);
        return dungeon;
    }

    /**
     * The amount is clamped to 0..64, and proofs are enabled exactly when the amount is positive.
     * A blank name falls back to "Preuve de Boss - " plus the dungeon name.
     */
    public static Dungeon setBossProof(MinecraftServer server, int id, int amount, String name) {
        DungeonData data = load(server);
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        dungeon.bossProofAmount = Math.max(0, Math.min(64, amount));
        dungeon.bossProofEnabled = dungeon.bossProofAmount > 0;
        dungeon.bossProofName = cleanProofName(name, dungeon.name);
        save(server, data);
        return dungeon;
    }

    public static Dungeon setMob(MinecraftServer server, int id, String mob) {
        DungeonData data = load(server);
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        dungeon.mobType = MobZoneManager.normalizeMob(mob);
        save(server, data);
        return dungeon;
    }

    /**
     * The new wave's number is the highest existing number plus one. The amount is clamped to
     * 1..200. The run is reset because DungeonRun.waveIndex indexes into the sorted list, which
     * has just changed.
     */
    public static Dungeon addWave(MinecraftServer server, int id, String mob, int amount) {
        DungeonData data = load(server);
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        Wave wave = new Wave();
        wave.number = dungeon.nextWaveNumber();
        wave.mob = MobZoneManager.normalizeMob(mob);
        wave.amount = Math.max(1, Math.min(200, amount));
        dungeon.waves.add(wave);
        dungeon.normalizeWaves();
        clearDungeonEntities(server, dungeon);
        resetRun(id);
        save(server, data);
        return dungeon;
    }

    /**
     * Updates the wave with this number or creates it; numbers below 1 become 1. Numbers may leave
     * gaps: setting wave 5 on a dungeon with waves 1 and 2 adds a third entry numbered 5.
     */
    public static Dungeon setWave(MinecraftServer server, int id, int number, String mob, int amount) {
        DungeonData data = load(server);
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        int cleanNumber = Math.max(1, number);
        Wave wave = dungeon.findWave(cleanNumber);
        if (wave == null) {
            wave = new Wave();
            wave.number = cleanNumber;
            dungeon.waves.add(wave);
        }
        wave.mob = MobZoneManager.normalizeMob(mob);
        wave.amount = Math.max(1, Math.min(200, amount));
        dungeon.normalizeWaves();
        clearDungeonEntities(server, dungeon);
        resetRun(id);
        save(server, data);
        return dungeon;
    }

    /**
     * Returns null if the dungeon or the wave is missing. The two corners are sorted per axis, so
     * either pick order gives the same room.
     */
    public static Dungeon setWaveRoom(class_3218 world, int id, int number, class_243 first, class_243 second) {
        DungeonData data = load(world.method_8503());
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        Wave wave = dungeon.findWave(number);
        if (wave == null) return null;
        wave.roomDefined = true;
        wave.roomWorld = world.method_27983().method_29177().toString();
        wave.roomX1 = Math.min(first.field_1352, second.field_1352);
        wave.roomY1 = Math.min(first.field_1351, second.field_1351);
        wave.roomZ1 = Math.min(first.field_1350, second.field_1350);
        wave.roomX2 = Math.max(first.field_1352, second.field_1352);
        wave.roomY2 = Math.max(first.field_1351, second.field_1351);
        wave.roomZ2 = Math.max(first.field_1350, second.field_1350);
        clearDungeonEntities(world.method_8503(), dungeon);
        resetRun(id);
        save(world.method_8503(), data);
        return dungeon;
    }

    /**
     * A wave's own spawn point takes priority over the dungeon's mob spawn when spawnWave places
     * mobs.
     */
    public static Dungeon setWaveSpawn(class_3218 world, int id, int number, class_243 position) {
        DungeonData data = load(world.method_8503());
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        Wave wave = dungeon.findWave(number);
        if (wave == null) return null;
        wave.spawnDefined = true;
        wave.spawnWorld = world.method_27983().method_29177().toString();
        wave.spawnX = position.field_1352;
        wave.spawnY = position.field_1351;
        wave.spawnZ = position.field_1350;
        clearDungeonEntities(world.method_8503(), dungeon);
        resetRun(id);
        save(world.method_8503(), data);
        return dungeon;
    }

    /**
     * Clamped to 0..300 s. The delay starts once a player enters the wave's room.
     */
    public static Dungeon setWaveDelay(MinecraftServer server, int id, int number, int seconds) {
        DungeonData data = load(server);
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        Wave wave = dungeon.findWave(number);
        if (wave == null) return null;
        wave.delaySeconds = Math.max(0, Math.min(300, seconds));
        clearDungeonEntities(server, dungeon);
        resetRun(id);
        save(server, data);
        return dungeon;
    }

    /**
     * Remaining waves are not renumbered. Removing 2 from waves 1, 2, 3 leaves 1 and 3, and the
     * next addWave creates 4. An unknown number still resets the run and saves.
     */
    public static Dungeon removeWave(MinecraftServer server, int id, int number) {
        DungeonData data = load(server);
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        dungeon.waves.removeIf(wave -> wave.number == number);
        dungeon.normalizeWaves();
        clearDungeonEntities(server, dungeon);
        resetRun(id);
        save(server, data);
        return dungeon;
    }

    /**
     * With no waves left, tickDungeonSpawns switches the dungeon to the waveless spawner and boss
     * mode.
     */
    public static Dungeon clearWaves(MinecraftServer server, int id) {
        DungeonData data = load(server);
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        dungeon.waves.clear();
        clearDungeonEntities(server, dungeon);
        resetRun(id);
        save(server, data);
        return dungeon;
    }

    /**
     * The corners are sorted per axis. Unlike the wave setters, changing the zone leaves the
     * current run and its mobs alone.
     */
    public static Dungeon setZone(class_3218 world, int id, class_243 first, class_243 second) {
        DungeonData data = load(world.method_8503());
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        dungeon.zoneDefined = true;
        dungeon.zoneWorld = world.method_27983().method_29177().toString();
        dungeon.zoneX1 = Math.min(first.field_1352, second.field_1352);
        dungeon.zoneY1 = Math.min(first.field_1351, second.field_1351);
        dungeon.zoneZ1 = Math.min(first.field_1350, second.field_1350);
        dungeon.zoneX2 = Math.max(first.field_1352, second.field_1352);
        dungeon.zoneY2 = Math.max(first.field_1351, second.field_1351);
        dungeon.zoneZ2 = Math.max(first.field_1350, second.field_1350);
        save(world.method_8503(), data);
        return dungeon;
    }

    /**
     * Used by waveless spawning, as the fallback spawn for waves, and as the containment target
     * for stray non-boss mobs.
     */
    public static Dungeon setMobSpawn(class_3218 world, int id, class_243 position) {
        DungeonData data = load(world.method_8503());
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        dungeon.mobSpawnDefined = true;
        dungeon.mobSpawnWorld = world.method_27983().method_29177().toString();
        dungeon.mobSpawnX = position.field_1352;
        dungeon.mobSpawnY = position.field_1351;
        dungeon.mobSpawnZ = position.field_1350;
        save(world.method_8503(), data);
        return dungeon;
    }

    /**
     * Used for run and waveless bosses, and for finding which wave room confines the boss.
     */
    public static Dungeon setBossSpawn(class_3218 world, int id, class_243 position) {
        DungeonData data = load(world.method_8503());
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return null;
        dungeon.bossSpawnDefined = true;
        dungeon.bossSpawnWorld = world.method_27983().method_29177().toString();
        dungeon.bossSpawnX = position.field_1352;
        dungeon.bossSpawnY = position.field_1351;
        dungeon.bossSpawnZ = position.field_1350;
        save(world.method_8503(), data);
        return dungeon;
    }

    /**
     * Checks run in order: dungeon exists, character created, guild card held, rank, reputation,
     * cooldown, world found. Any failure returns the first denial message. Rank escorts are
     * counted within 16 blocks, because the zone flag is false here. The position grant is
     * registered before the player is moved.
     */
    public static EnterResult enter(class_3222 player, int id) {
        DungeonData data = load(player.method_5682());
        Dungeon dungeon = find(data, id);
        if (dungeon == null) return EnterResult.error("Donjon introuvable.");
        RpProfile profile = RpDataManager.get(player);
        if (!profile.isFirstJoinCompleted()) return EnterResult.error("Vous devez d'abord créer votre personnage.");
        if (!profile.hasGuildCard()) return EnterResult.error("Vous devez posséder une plaquette de guilde.");
        String rankDenial = rankAccessDenial(player, dungeon, false);
        if (!rankDenial.isBlank()) return EnterResult.error(rankDenial);
        if (profile.getReputation() < dungeon.minReputation) {
            return EnterResult.error("Réputation insuffisante. Réputation minimum : " + dungeon.minReputation + ".");
        }
        // This also deletes an expired cooldown entry from the loaded data. enter never saves, so
        // that deletion is not written to the file.
        int remaining = remainingCooldownSeconds(data, player.method_5667(), id);
        if (remaining > 0) return EnterResult.error("Vous devez patienter encore " + formatDuration(remaining) + " avant de retourner dans ce donjon.");
        class_3218 world = getWorld(player.method_5682(), dungeon.world);
        if (world == null) return EnterResult.error("Monde du donjon introuvable.");
        grantDungeonPosition(player, SecurityCapability.TELEPORT, "renrenix_rp:dungeon_enter", world, dungeon.x, dungeon.y, dungeon.z);
        player.method_14251(world, dungeon.x, dungeon.y, dungeon.z, player.method_36454(), player.method_36455());
        return EnterResult.success(dungeon);
    }

    /**
     * Uses the first dungeon, in file order, whose zone contains the player; dungeons without a
     * zone are skipped. If that dungeon's entrance world cannot be found, an error is returned
     * instead of trying further dungeons.
     */
    public static EnterResult leave(class_3222 player) {
        DungeonData data = load(player.method_5682());
        for (Dungeon dungeon : data.dungeons) {
            if (!dungeon.zoneDefined || !isInsideDungeonZone(player, dungeon)) continue;
            class_3218 world = getWorld(player.method_5682(), dungeon.world);
            if (world == null) return EnterResult.error("Monde du donjon introuvable.");
            grantDungeonPosition(player, SecurityCapability.TELEPORT, "renrenix_rp:dungeon_leave", world, dungeon.x, dungeon.y, dungeon.z);
            player.method_14251(world, dungeon.x, dungeon.y, dungeon.z, player.method_36454(), player.method_36455());
            return EnterResult.success("Sortie du donjon : " + dungeon.name + ".", dungeon);
        }
        return EnterResult.error("Vous n'êtes dans aucun donjon.");
    }

    /**
     * Returns -1 for an unknown or zone-less dungeon, or a missing entrance world. Otherwise it
     * returns how many players were moved. Run state is untouched, but the bar's player list is
     * emptied.
     */
    public static int forceLeave(MinecraftServer server, int id) {
        DungeonData data = load(server);
        Dungeon dungeon = find(data, id);
        if (dungeon == null || !dungeon.zoneDefined) return -1;
        class_3218 world = getWorld(server, dungeon.world);
        if (world == null) return -1;
        int count = 0;
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!isInsideDungeonZone(player, dungeon)) continue;
            grantDungeonPosition(player, SecurityCapability.TELEPORT, "renrenix_rp:dungeon_force_leave", world,
                    dungeon.x, dungeon.y, dungeon.z);
            player.method_14251(world, dungeon.x, dungeon.y, dungeon.z, player.method_36454(), player.method_36455());
            player.method_7353(RpText.info("Vous avez été reconduit à l'entrée du donjon."), false);
            count++;
        }
        updateBossBarPlayers(id, List.of());
        return count;
    }

    /**
     * Does nothing unless both config switches are on. The access pass runs first, so spawn logic
     * in the same call only sees players who are still allowed.
     */
    public static void tickAutomation(MinecraftServer server, RenrenixConfig config) {
        if (!config.dungeonsEnabled || !config.dungeonAutomationEnabled) return;
        DungeonData data = load(server);
        if (data.dungeons.isEmpty()) return;
        for (class_3222 player : server.method_3760().method_14571()) {
            // A player standing in several overlapping zones is checked against each of them.
            for (Dungeon dungeon : data.dungeons) {
                if (!dungeon.zoneDefined || !isInsideDungeonZone(player, dungeon)) continue;
                String denial = accessDenial(data, player, dungeon, false);
                // Cooldown is not checked here, so a player who is already inside while on
                // cooldown is not expelled. Escorts for the rank check are counted inside the
                // zone.
                if (!denial.isBlank()) rollbackToEntrance(player, dungeon, denial);
            }
        }
        for (Dungeon dungeon : data.dungeons) {
            // A dungeon with nobody allowed inside still ticks while it has a run, a gathering or
            // a reset countdown, so abandon timers and countdowns keep advancing.
            if (!hasAllowedPlayerInside(data, server, dungeon) && !isRunActive(dungeon.id)) continue;
            tickDungeonSpawns(server, config, dungeon);
        }
    }

    /**
     * Only dungeons that already own a bar are visited. Priority order: reset countdown, no
     * players, run boss, tracked boss, wave progress. Each branch ends the dungeon's iteration.
     */
    public static void tickBossBars(MinecraftServer server) {
        if (BOSS_BARS.isEmpty()) return;
        DungeonData data = load(server);
        long now = System.currentTimeMillis();
        for (Dungeon dungeon : data.dungeons) {
            if (!BOSS_BARS.containsKey(dungeon.id)) continue;
            List<class_3222> players = allowedPlayersInside(data, server, dungeon);
            long readyAt = NEXT_RUN_START.getOrDefault(dungeon.id, 0L);
            if (readyAt > now) {
                // Rounds up and never shows 0: 4,200 ms left gives 5 s, and 300 ms gives 1 s.
                int remainingSeconds = Math.max(1, (int) Math.ceil((readyAt - now) / 1000.0));
                class_3213 bar = bossBar(dungeon.id, class_2561.method_43470(dungeonBossBarTitle(dungeon,
                        "Réinitialisation - " + remainingSeconds + "s")),
                        class_1259.class_1260.field_5780, class_1259.class_1261.field_5795);
                bar.method_5408(resetCooldownPercent(dungeon, readyAt, now));
                // During the reset countdown, only allowed players within 10 blocks of the
                // entrance see the bar.
                updateBossBarPlayers(dungeon.id, playersNearEntrance(players, dungeon, 10.0));
                continue;
            }
            if (players.isEmpty()) {
                updateBossBarPlayers(dungeon.id, List.of());
                continue;
            }
            DungeonRun run = RUNS.get(dungeon.id);
            if (run != null && run.bossSpawned) {
                class_1297 boss = findEntity(server, run.bossUuid);
                if (boss instanceof class_1309 living && living.method_5805() && !living.method_31481()) {
                    class_3213 bar = bossBar(dungeon.id, class_2561.method_43470(dungeonBossBarTitle(dungeon, "Boss")),
                            class_1259.class_1260.field_5784, class_1259.class_1261.field_5795);
                    updateBossBarPlayers(dungeon.id, players);
                    updateBossBarForBoss(bar, dungeon, living);
                } else if (run.bossUuid != null) {
                    BOSS_MAX_HEALTH.remove(run.bossUuid);
                }
                continue;
            }
            UUID bossUuid = ACTIVE_BOSSES.get(dungeon.id);
            if (bossUuid != null) {
                class_1297 boss = findEntity(server, bossUuid);
                if (boss instanceof class_1309 living && living.method_5805() && !living.method_31481()) {
                    class_3213 bar = bossBar(dungeon.id, class_2561.method_43470(dungeonBossBarTitle(dungeon, "Boss")),
                            class_1259.class_1260.field_5784, class_1259.class_1261.field_5795);
                    updateBossBarPlayers(dungeon.id, players);
                    updateBossBarForBoss(bar, dungeon, living);
                } else {
                    BOSS_MAX_HEALTH.remove(bossUuid);
                }
                continue;
            }
            // Dead or removed wave mobs are pruned first, so the remaining count on the bar is
            // current.
            if (run != null && run.waveSpawned) {
                cleanupRunEntities(server, run);
                updateWaveBossBar(dungeon, run, players);
            }
        }
    }

    /**
     * Returns true when there was nothing to delete or the save succeeded. On a failed save, the
     * removed map is put back and SafeJsonStorage.invalidate is called for the file before
     * returning false.
     */
    public static boolean clearPlayer(MinecraftServer server, UUID uuid) {
        DungeonData data = load(server);
        String key = uuid.toString();
        Map<String, Long> removed = data.cooldowns.remove(key);
        if (removed == null) return true;
        if (save(server, data)) return true;
        data.cooldowns.put(key, removed);
        SafeJsonStorage.invalidate(getFile(server));
        return false;
    }

    /**
     * Removes the player from previews, throttle keys, gatherings (gatherings that end up empty
     * are dropped) and runs. A run left with no participants is aborted with its reset countdown,
     * or just reset if the dungeon no longer exists. If the player is online, they are taken off
     * every bar.
     */
    public static void clearPlayerRuntime(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) return;
        PREVIEWS.remove(uuid);
        // This is a substring match on the UUID text, so it covers every key format that embeds
        // the player.
        AUTO_MESSAGE_COOLDOWNS.keySet().removeIf(key -> key.contains(uuid.toString()));
        // removeIf is used for its side effect as well: the UUID is removed from every gathering,
        // and a gathering is dropped only once it has no members left.
        PREPARING_RUNS.values().removeIf(preparation -> {
            preparation.participants.remove(uuid);
            return preparation.participants.isEmpty();
        });
        List<Integer> emptiedRuns = new ArrayList<>();
        for (Map.Entry<Integer, DungeonRun> entry : RUNS.entrySet()) {
            DungeonRun run = entry.getValue();
            run.participants.remove(uuid);
            run.abandonedPlayers.remove(uuid);
            run.exitAbandonAt.remove(uuid);
            run.exitLastSecond.remove(uuid);
            if (run.participants.isEmpty()) emptiedRuns.add(entry.getKey());
        }
        DungeonData data = load(server);
        for (Integer dungeonId : emptiedRuns) {
            Dungeon dungeon = find(data, dungeonId);
            if (dungeon != null) abortDungeonRun(server, dungeon);
            else resetRun(dungeonId);
        }
        class_3222 player = server.method_3760().method_14602(uuid);
        if (player != null) {
            for (class_3213 bar : BOSS_BARS.values()) bar.method_14089(player);
        }
    }

    /**
     * Returns true only if an entry existed. The player's map is removed once it becomes empty,
     * and the file is saved only when something was removed.
     */
    public static boolean resetCooldown(MinecraftServer server, UUID uuid, int dungeonId) {
        DungeonData data = load(server);
        Map<String, Long> playerCooldowns = data.cooldowns.get(uuid.toString());
        if (playerCooldowns == null) return false;
        boolean removed = playerCooldowns.remove(String.valueOf(dungeonId)) != null;
        if (playerCooldowns.isEmpty()) data.cooldowns.remove(uuid.toString());
        if (removed) save(server, data);
        return removed;
    }

    /**
     * Zone-less dungeons never count as occupied. Access is checked without the cooldown, the same
     * way the tickAutomation pass does.
     */
    private static boolean hasAllowedPlayerInside(DungeonData data, MinecraftServer server, Dungeon dungeon) {
        if (!dungeon.zoneDefined) return false;
        for (class_3222 player : server.method_3760().method_14571()) {
            if (isInsideDungeonZone(player, dungeon) && accessDenial(data, player, dungeon, false).isBlank()) return true;
        }
        return false;
    }

    /**
     * Any run, gathering, or pending reset countdown counts as active for tickAutomation.
     */
    private static boolean isRunActive(int dungeonId) {
        return RUNS.containsKey(dungeonId) || PREPARING_RUNS.containsKey(dungeonId) || NEXT_RUN_START.containsKey(dungeonId);
    }

    /**
     * Returns a new mutable list of online players inside the zone who pass access without the
     * cooldown check, in the server's player-list order.
     */
    private static List<class_3222> allowedPlayersInside(DungeonData data, MinecraftServer server, Dungeon dungeon) {
        if (!dungeon.zoneDefined) return List.of();
        List<class_3222> players = new ArrayList<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            if (isInsideDungeonZone(player, dungeon) && accessDenial(data, player, dungeon, false).isBlank()) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Keeps the players from the list who are in the entrance world and within the radius of the
     * entrance.
     */
    private static List<class_3222> playersNearEntrance(List<class_3222> players, Dungeon dungeon, double radius) {
        double radiusSquared = radius * radius;
        List<class_3222> nearby = new ArrayList<>();
        for (class_3222 player : players) {
            if (isNearEntrance(player, dungeon, radius)) nearby.add(player);
        }
        return nearby;
    }

    /**
     * Compares squared distances: a radius of 10 accepts a squared distance up to 100. The
     * entrance world id must match the player's world exactly.
     */
    private static boolean isNearEntrance(class_3222 player, Dungeon dungeon, double radius) {
        String worldId = player.method_37908().method_27983().method_29177().toString();
        double radiusSquared = radius * radius;
        return dungeon.world.equals(worldId) && player.method_5649(dungeon.x, dungeon.y, dungeon.z) <= radiusSquared;
    }

    /**
     * Containment runs first, every tick, even when the tick then stops. With no players and no
     * run or gathering, the bar is emptied and nothing spawns, even if a reset countdown is
     * pending.
     */
    private static void tickDungeonSpawns(MinecraftServer server, RenrenixConfig config, Dungeon dungeon) {
        List<class_3222> players = allowedPlayersInside(load(server), server, dungeon);
        containDungeonEntities(server, dungeon);
        if (players.isEmpty() && !RUNS.containsKey(dungeon.id) && !PREPARING_RUNS.containsKey(dungeon.id)) {
            updateBossBarPlayers(dungeon.id, List.of());
            return;
        }
        // Any defined wave switches the dungeon to run mode; everything below this line is the
        // waveless mode.
        if (!dungeon.waves.isEmpty()) {
            tickDungeonRun(server, dungeon, players);
            return;
        }
        long now = System.currentTimeMillis();
        // The interval is converted from ticks to ms at 50 ms per tick, with a floor of 20 ticks:
        // a setting of 100 gives 5,000 ms, and 5 gives 1,000 ms.
        int maxAlive = Math.max(1, config.dungeonMobMaxAlive);
        if (dungeon.mobSpawnDefined && dungeon.mobType != null && !dungeon.mobType.isBlank()) {
            long delay = Math.max(20, config.dungeonMobSpawnIntervalTicks) * 50L;
            // Counts every living mob of that type within 2 blocks of the zone, tagged or not. A
            // failed spawn leaves the timer alone, so it is retried on the next tick.
            if (now >= NEXT_MOB_SPAWN.getOrDefault(dungeon.id, 0L)
                    && countDungeonMobs(server, dungeon, dungeon.mobType) < maxAlive) {
                if (spawnMob(server, dungeon.mobSpawnWorld, dungeon.mobSpawnX, dungeon.mobSpawnY,
                        dungeon.mobSpawnZ, dungeon.mobType, false, dungeon) != null) {
                    NEXT_MOB_SPAWN.put(dungeon.id, now + delay);
                }
            }
        }
        // The boss part needs both a boss spawn and a boss mob; otherwise only the mob spawner
        // runs.
        if (!dungeon.bossSpawnDefined || dungeon.bossMob == null || dungeon.bossMob.isBlank()) return;
        UUID bossUuid = ACTIVE_BOSSES.get(dungeon.id);
        class_1297 activeBoss = findEntity(server, bossUuid);
        // While the tracked boss is alive, the bar follows its health and phases trigger against
        // the players inside.
        if (activeBoss instanceof class_1309 living && living.method_5805() && !living.method_31481()) {
            class_3213 bar = bossBar(dungeon.id, class_2561.method_43470(dungeonBossBarTitle(dungeon, "Boss")),
                    class_1259.class_1260.field_5784, class_1259.class_1261.field_5795);
            updateBossBarPlayers(dungeon.id, players);
            tickBossPhases(server, dungeon, living, players);
            updateBossBarForBoss(bar, dungeon, living);
            return;
        }
        // A recorded UUID with no live entity means the boss died or vanished. completeDungeonRun
        // reaches resetRun, which clears ACTIVE_BOSSES, unless coin payment fails; in that case
        // completion is retried on the next tick.
        if (bossUuid != null) {
            completeDungeonRun(server, dungeon, players);
            return;
        }
        // The respawn timer counts from the previous spawn, not from the death. With a 300 s
        // setting and a kill 200 s after spawn, the next boss can appear 100 s later.
        long delay = Math.max(0, config.dungeonBossRespawnSeconds) * 1000L;
        if (now < NEXT_BOSS_SPAWN.getOrDefault(dungeon.id, 0L)) return;
        class_1297 boss = spawnMob(server, dungeon.bossSpawnWorld, dungeon.bossSpawnX, dungeon.bossSpawnY,
                dungeon.bossSpawnZ, dungeon.bossMob, true, dungeon);
        if (!(boss instanceof class_1309 living)) return;
        // The phase mask is cleared so the new boss fires all three phases again.
        BOSS_PHASE_MASKS.remove(dungeon.id);
        NEXT_BOSS_SPAWN.put(dungeon.id, now + delay);
        class_3213 bar = bossBar(dungeon.id, class_2561.method_43470(dungeonBossBarTitle(dungeon, "Boss")),
                class_1259.class_1260.field_5784, class_1259.class_1261.field_5795);
        updateBossBarPlayers(dungeon.id, players);
        tickBossPhases(server, dungeon, living, players);
        updateBossBarForBoss(bar, dungeon, living);
    }

    /**
     * Order per tick: reset countdown, gathering, participant bookkeeping, room order, then either
     * the boss or the current wave. Each stage returns early while it is still waiting.
     */
    private static void tickDungeonRun(MinecraftServer server, Dungeon dungeon, List<class_3222> players) {
        long readyAt = NEXT_RUN_START.getOrDefault(dungeon.id, 0L);
        long now = System.currentTimeMillis();
        // While the reset countdown runs, allowed players near the entrance see the bar and are
        // moved back to the entrance on every tick. The message is throttled to once per 3 s.
        if (readyAt > now) {
            int remainingSeconds = Math.max(1, (int) Math.ceil((readyAt - now) / 1000.0));
            class_3213 bar = bossBar(dungeon.id, class_2561.method_43470(dungeonBossBarTitle(dungeon,
                    "Réinitialisation - " + remainingSeconds + "s")),
                    class_1259.class_1260.field_5780, class_1259.class_1261.field_5795);
            bar.method_5408(resetCooldownPercent(dungeon, readyAt, now));
            List<class_3222> entrancePlayers = playersNearEntrance(players, dungeon, 10.0);
            updateBossBarPlayers(dungeon.id, entrancePlayers);
            for (class_3222 player : entrancePlayers) {
                rollbackToEntrance(player, dungeon, "Le donjon se réinitialise. Patientez avant d'entrer.");
            }
            return;
        }
        // The countdown is over, so its entry is removed before the gathering stage decides
        // whether to start.
        NEXT_RUN_START.remove(dungeon.id);
        // Returns true while gathering, or when nobody is inside, which stops run logic for this
        // tick.
        if (tickDungeonPreparation(server, dungeon, players, now)) return;
        // The gathering stage has stored a run by the time it returns false. A run created here
        // instead would start with started false, and updateRunPlayers would enroll everyone
        // inside.
        DungeonRun run = RUNS.computeIfAbsent(dungeon.id, ignored -> new DungeonRun());
        // Pruned before any check reads activeMobs, so a wave counts as cleared on the same tick
        // its last mob dies.
        cleanupRunEntities(server, run);
        players = updateRunPlayers(server, dungeon, run, players);
        if (players.isEmpty()) {
            updateBossBarPlayers(dungeon.id, List.of());
            return;
        }
        // Players standing in a later wave's room are moved back and dropped from this tick's
        // list.
        players = enforceWaveOrder(server, dungeon, run, players);
        if (players.isEmpty()) {
            updateBossBarPlayers(dungeon.id, List.of());
            return;
        }
        updateBossBarPlayers(dungeon.id, players);
        // Once the boss is out, its death triggers completion with the players still active this
        // tick.
        if (run.bossSpawned) {
            class_1297 boss = findEntity(server, run.bossUuid);
            if (boss instanceof class_1309 living && living.method_5805() && !living.method_31481()) {
                class_3213 bar = bossBar(dungeon.id, class_2561.method_43470(dungeonBossBarTitle(dungeon, "Boss")),
                        class_1259.class_1260.field_5784, class_1259.class_1261.field_5795);
                tickBossPhases(server, dungeon, living, players);
                updateBossBarForBoss(bar, dungeon, living);
            } else {
                completeDungeonRun(server, dungeon, players);
            }
            return;
        }
        // waveIndex is a position in the sorted list, not a wave number, so gaps in numbering
        // still run in order.
        if (run.waveIndex < dungeon.waves.size()) {
            Wave wave = dungeon.waves.get(run.waveIndex);
            if (!run.waveSpawned) {
                // A wave with a defined room starts only when a player is inside that room; a wave
                // without a room starts for everyone.
                List<class_3222> wavePlayers = playersInsideWaveRoom(players, wave);
                if (wavePlayers.isEmpty()) {
                    // Leaving the room before the wave spawns cancels the countdown, so coming
                    // back restarts the full delay.
                    run.pendingWaveNumber = 0;
                    run.waveReadyAt = 0L;
                    updateWaveWaitingBar(dungeon, wave, players);
                    return;
                }
                // The countdown starts once per wave. The announcement goes only to players in the
                // room, and only when the delay is positive.
                if (run.pendingWaveNumber != wave.number) {
                    run.pendingWaveNumber = wave.number;
                    run.waveReadyAt = System.currentTimeMillis() + wave.delaySeconds * 1000L;
                    if (wave.delaySeconds > 0) {
                        for (class_3222 player : wavePlayers) {
                            player.method_7353(RpText.info("Vague " + wave.number + " dans "
                                    + wave.delaySeconds + " seconde(s)."), false);
                        }
                    }
                }
                long waveReadyAt = run.waveReadyAt;
                // While counting down, only the players in the room see the countdown bar.
                if (waveReadyAt > System.currentTimeMillis()) {
                    updateWaveCountdownBar(dungeon, wave, waveReadyAt, wavePlayers);
                    return;
                }
                // spawnWave can fail (no spawn point, missing world or peaceful difficulty,
                // nothing spawned). In that case waveSpawned stays false and the attempt repeats
                // on the next tick with a throttled warning.
                spawnWave(server, dungeon, run, wave, wavePlayers);
                if (!run.waveSpawned) return;
            }
            // A wave is cleared when none of its tracked mobs is left. Clearing the last wave
            // spawns the boss at once, with the same players.
            if (run.activeMobs.isEmpty()) {
                run.waveIndex++;
                run.waveSpawned = false;
                run.waveTotal = 0;
                run.pendingWaveNumber = 0;
                run.waveReadyAt = 0L;
                if (run.waveIndex >= dungeon.waves.size()) spawnRunBoss(server, dungeon, run, players);
            } else {
                updateWaveBossBar(dungeon, run, players);
            }
            return;
        }
        // Reached when all waves are done but no boss exists yet, for example after a failed boss
        // spawn. The boss spawn is retried on every tick.
        spawnRunBoss(server, dungeon, run, players);
    }

    /**
     * Returns false only when a run already exists or was just created. Returning true tells
     * tickDungeonRun to stop for this tick.
     */
    private static boolean tickDungeonPreparation(MinecraftServer server, Dungeon dungeon,
            List<class_3222> players, long now) {
        // A run in progress bypasses the gathering entirely.
        if (RUNS.containsKey(dungeon.id)) return false;
        DungeonPreparation preparation = PREPARING_RUNS.get(dungeon.id);
        if (preparation == null) {
            if (players.isEmpty()) {
                updateBossBarPlayers(dungeon.id, List.of());
                return true;
            }
            // The group gets DUNGEON_GROUP_START_SECONDS (15 s) from the first tick that finds
            // someone inside.
            preparation = new DungeonPreparation(now + DUNGEON_GROUP_START_SECONDS * 1000L);
            PREPARING_RUNS.put(dungeon.id, preparation);
            for (class_3222 player : players) {
                player.method_7353(RpText.header("Début du donjon dans "
                        + DUNGEON_GROUP_START_SECONDS + " secondes : " + dungeon.name), false);
                player.method_7353(RpText.info("Rassemblez votre groupe dans l'entrée du donjon."), false);
            }
        }
        // If everyone allowed leaves the zone during the countdown, the gathering is cancelled,
        // and the next arrival starts a fresh 15 s.
        if (players.isEmpty()) {
            PREPARING_RUNS.remove(dungeon.id);
            updateBossBarPlayers(dungeon.id, List.of());
            return true;
        }
        // Set.add returns true only the first time, so the join message goes once per player.
        for (class_3222 player : players) {
            if (preparation.participants.add(player.method_5667())) {
                player.method_7353(RpText.info("Vous rejoignez le groupe du donjon : "
                        + dungeon.name + "."), false);
            }
        }
        // Announces at 15, 10 and 5 down to 1; the floor at 1 keeps the final second from reading
        // 0. lastRemainingSecond stops repeats within the same second. These announcements pass
        // true as the second argument to method_7353, unlike the other messages.
        int remainingSeconds = Math.max(1, (int) Math.ceil((preparation.readyAt - now) / 1000.0));
        updateDungeonPreparationBar(dungeon, preparation.readyAt, players);
        if (preparation.lastRemainingSecond != remainingSeconds) {
            preparation.lastRemainingSecond = remainingSeconds;
            if (remainingSeconds == DUNGEON_GROUP_START_SECONDS || remainingSeconds == 10
                    || remainingSeconds <= 5) {
                for (class_3222 player : players) {
                    player.method_7353(RpText.info("Début du donjon dans "
                            + remainingSeconds + " seconde(s)."), true);
                    player.method_17356(class_3417.field_14793.comp_349(), class_3419.field_15248,
                            0.7F, remainingSeconds <= 5 ? 1.2F : 0.9F);
                }
            }
        }
        // Only gathered players still inside at the deadline become participants. Anyone who left
        // earlier is excluded and will be sent back as an outsider.
        if (now < preparation.readyAt) return true;
        DungeonRun run = new DungeonRun();
        run.started = true;
        for (class_3222 player : players) {
            if (preparation.participants.contains(player.method_5667())) run.participants.add(player.method_5667());
        }
        PREPARING_RUNS.remove(dungeon.id);
        // With no participants, the gathering simply ends without a run or a reset countdown.
        if (run.participants.isEmpty()) {
            updateBossBarPlayers(dungeon.id, List.of());
            return true;
        }
        // The run is stored with started true, so updateRunPlayers does not enroll latecomers.
        RUNS.put(dungeon.id, run);
        for (class_3222 player : players) {
            if (!run.participants.contains(player.method_5667())) continue;
            player.method_7353(RpText.header("Le donjon commence : " + dungeon.name), false);
            player.method_17356(class_3417.field_14793.comp_349(), class_3419.field_15248, 0.85F, 0.72F);
            player.method_17356(class_3417.field_14725.comp_349(), class_3419.field_15248, 0.55F, 1.05F);
        }
        return false;
    }

    /**
     * Returns the players who may act this tick. Side effects: outsiders and abandoners are sent
     * back, leavers are tracked toward abandonment, and the run is aborted once no participant
     * remains.
     */
    private static List<class_3222> updateRunPlayers(MinecraftServer server, Dungeon dungeon, DungeonRun run,
            List<class_3222> insidePlayers) {
        long now = System.currentTimeMillis();
        Map<UUID, class_3222> insideByUuid = new HashMap<>();
        for (class_3222 player : insidePlayers) insideByUuid.put(player.method_5667(), player);
        // Only a run created outside the gathering stage reaches this branch; it enrolls everyone
        // currently inside.
        if (!run.started) {
            run.started = true;
            for (class_3222 player : insidePlayers) {
                run.participants.add(player.method_5667());
                player.method_7353(RpText.header("Groupe de Donjon : " + dungeon.name), false);
            }
        }
        List<class_3222> activePlayers = new ArrayList<>();
        for (class_3222 player : insidePlayers) {
            UUID uuid = player.method_5667();
            // Abandoners and outsiders are moved to the entrance on every tick they are inside.
            // The messages are throttled by rollbackToEntrance.
            if (run.abandonedPlayers.contains(uuid)) {
                rollbackToEntrance(player, dungeon, "Vous avez abandonné ce donjon. Attendez la fin du run.");
                continue;
            }
            if (!run.participants.contains(uuid)) {
                rollbackToEntrance(player, dungeon, "Un groupe est déjà engagé dans ce donjon.");
                continue;
            }
            // Coming back inside during the exit countdown cancels it.
            if (run.exitAbandonAt.remove(uuid) != null) {
                run.exitLastSecond.remove(uuid);
                player.method_7353(RpText.success("Retour dans le donjon. Abandon annulé."), false);
            }
            activePlayers.add(player);
        }
        // Iterates over a copy because participants can be removed inside the loop.
        for (UUID uuid : new HashSet<>(run.participants)) {
            if (insideByUuid.containsKey(uuid)) continue;
            // The 3 s deadline is set on the first tick a participant is missing and kept on later
            // ticks.
            long deadline = run.exitAbandonAt.computeIfAbsent(uuid, ignored -> now + 3000L);
            class_3222 player = server.method_3760().method_14602(uuid);
            // An online participant who is outside the zone but more than 10 blocks from the
            // entrance is moved to the entrance, kept active, and has the timer cleared. The
            // abandon timer therefore runs only for players near the entrance or offline.
            if (player != null && !isNearEntrance(player, dungeon, 10.0)) {
                run.exitAbandonAt.remove(uuid);
                run.exitLastSecond.remove(uuid);
                rollbackToEntrance(player, dungeon, "Retour à l'entrée du donjon. Sortez par l'entrée pour abandonner.");
                activePlayers.add(player);
                continue;
            }
            // At the deadline the player stops being a participant and is marked abandoned.
            // Abandoned players get no rewards and are refused re-entry until the run ends.
            if (now >= deadline) {
                run.participants.remove(uuid);
                run.exitAbandonAt.remove(uuid);
                run.exitLastSecond.remove(uuid);
                run.abandonedPlayers.add(uuid);
                if (player != null) player.method_7353(RpText.error("Vous avez abandonné le donjon : " + dungeon.name + "."), false);
                continue;
            }
            // One warning per whole second. With the deadline 2,400 ms away the player sees 3,
            // then 2 and 1; exitLastSecond defaults to 0, so the first warning always fires.
            if (player != null) {
                int remaining = Math.max(1, (int) Math.ceil((deadline - now) / 1000.0));
                int lastRemaining = run.exitLastSecond.getOrDefault(uuid, 0);
                if (lastRemaining != remaining) {
                    run.exitLastSecond.put(uuid, remaining);
                    player.method_7353(RpText.error("Abandon du donjon dans " + remaining + "..."), false);
                    player.method_17356(class_3417.field_14793.comp_349(), class_3419.field_15248, 0.8F, 1.1F);
                }
            }
        }
        // When the last participant abandons, the run ends with no rewards.
        if (run.participants.isEmpty()) {
            abortDungeonRun(server, dungeon);
            return List.of();
        }
        return activePlayers;
    }

    /**
     * resetRun clears NEXT_RUN_START, so the reset countdown must be written after it, or it would
     * be erased.
     */
    private static void abortDungeonRun(MinecraftServer server, Dungeon dungeon) {
        clearDungeonEntities(server, dungeon);
        resetRun(dungeon.id);
        if (dungeon.resetCooldownSeconds > 0) {
            NEXT_RUN_START.put(dungeon.id, System.currentTimeMillis() + dungeon.resetCooldownSeconds * 1000L);
        }
    }

    /**
     * Players inside any later wave's room are moved. Before the current wave has spawned, a
     * player who is not in its room goes to the entrance; otherwise they go back into the current
     * room. A wave without a room counts as containing everyone, so its branch is the room
     * rollback.
     */
    private static List<class_3222> enforceWaveOrder(MinecraftServer server, Dungeon dungeon, DungeonRun run,
            List<class_3222> players) {
        if (run.waveIndex >= dungeon.waves.size()) return players;
        Wave currentWave = dungeon.waves.get(run.waveIndex);
        List<class_3222> allowed = new ArrayList<>();
        for (class_3222 player : players) {
            Wave blockedBy = firstFutureWaveRoom(player, dungeon, run.waveIndex + 1);
            if (blockedBy == null) {
                allowed.add(player);
                continue;
            }
            if (!run.waveSpawned && !isInsideWaveRoom(player, currentWave)) {
                rollbackToEntrance(player, dungeon, "Vous devez commencer par la salle de la vague " + currentWave.number + ".");
            } else {
                rollbackToWave(player, server, dungeon, currentWave, "Vous n'avez pas terminé la vague "
                        + currentWave.number + ". Revenez en arrière.");
            }
        }
        return allowed;
    }

    /**
     * Rooms of waves already cleared and waves without rooms never block a player; the lowest
     * later room that matches is returned.
     */
    private static Wave firstFutureWaveRoom(class_3222 player, Dungeon dungeon, int startIndex) {
        for (int index = Math.max(0, startIndex); index < dungeon.waves.size(); index++) {
            Wave wave = dungeon.waves.get(index);
            if (wave.roomDefined && isInsideWaveRoom(player, wave)) return wave;
        }
        return null;
    }

    /**
     * The target is the room's centre with the player's height clamped into the room. For a room
     * spanning x 10..20, y 60..70, z 0..4 and a player at y 75, the target is (15, 70, 2) before
     * safeSpawnPosition. A missing world falls back to the entrance.
     */
    private static void rollbackToWave(class_3222 player, MinecraftServer server, Dungeon dungeon, Wave wave, String message) {
        class_3218 world = wave.roomDefined
                ? getWorld(server, wave.roomWorld)
                : getWorld(server, dungeon.world);
        if (world == null) {
            rollbackToEntrance(player, dungeon, message);
            return;
        }
        class_243 position = wave.roomDefined
                ? safeSpawnPosition(world, (wave.roomX1 + wave.roomX2) / 2.0,
                        Math.max(wave.roomY1, Math.min(wave.roomY2, player.method_23318())),
                        (wave.roomZ1 + wave.roomZ2) / 2.0)
                : safeSpawnPosition(world, dungeon.x, dungeon.y, dungeon.z);
        // This uses the position-correction capability with a 1,000 ms window, where
        // grantDungeonPosition uses 2,000 ms.
        RenrenixSecurity.grantPosition(player, SecurityCapability.POSITION_CORRECTION,
                "renrenix_rp:dungeon_wave_rollback", world, position, 1.0, 1000L);
        player.method_14251(world, position.field_1352, position.field_1351, position.field_1350,
                player.method_36454(), player.method_36455());
        // Each move happens every tick, but the message and sound come at most once per 2 s per
        // player and dungeon.
        String key = "wave-gate:" + player.method_5667() + ":" + dungeon.id;
        long now = System.currentTimeMillis();
        if (now - AUTO_MESSAGE_COOLDOWNS.getOrDefault(key, 0L) < 2000L) return;
        AUTO_MESSAGE_COOLDOWNS.put(key, now);
        player.method_7353(RpText.error(message), false);
        player.method_17356(class_3417.field_14793.comp_349(), class_3419.field_15248, 0.8F, 0.8F);
    }

    /**
     * Mobs are placed at the wave's own spawn point, or at the dungeon's mob spawn as a fallback.
     * The run only counts as spawned when at least one mob appears.
     */
    private static void spawnWave(MinecraftServer server, Dungeon dungeon, DungeonRun run, Wave wave, List<class_3222> players) {
        if (!wave.spawnDefined && !dungeon.mobSpawnDefined) {
            notifyWaveIssue(players, dungeon, wave, "Spawn de vague non défini. Utilisez /donjon wave " + dungeon.id + " spawn " + wave.number + " here.");
            return;
        }
        String spawnWorld = wave.spawnDefined ? wave.spawnWorld : dungeon.mobSpawnWorld;
        double spawnX = wave.spawnDefined ? wave.spawnX : dungeon.mobSpawnX;
        double spawnY = wave.spawnDefined ? wave.spawnY : dungeon.mobSpawnY;
        double spawnZ = wave.spawnDefined ? wave.spawnZ : dungeon.mobSpawnZ;
        class_3218 world = getWorld(server, spawnWorld);
        // A missing world or the difficulty that the warning reports as peaceful blocks the whole
        // wave.
        if (world == null || world.method_8407() == class_1267.field_5801) {
            notifyWaveIssue(players, dungeon, wave, "Impossible de faire apparaître la vague : monde introuvable ou difficulté paisible.");
            return;
        }
        // Cleared before spawning, so only this wave's mobs decide when it is cleared.
        run.activeMobs.clear();
        for (int i = 0; i < wave.amount; i++) {
            // Each mob gets a random offset of -2..2 blocks on x and z at the same height;
            // safeSpawnPosition may move it further.
            double x = spawnX + (world.field_9229.method_43058() - 0.5) * 4.0;
            double z = spawnZ + (world.field_9229.method_43058() - 0.5) * 4.0;
            class_1297 entity = spawnMob(server, spawnWorld, x, spawnY, z, wave.mob, false, dungeon);
            if (entity != null) {
                // The wave tags let containDungeonEntities find the room that confines each mob.
                entity.method_5780(WAVE_TAG);
                entity.method_5780(waveTag(wave.number));
                run.activeMobs.add(entity.method_5667());
            }
        }
        if (run.activeMobs.isEmpty()) {
            notifyWaveIssue(players, dungeon, wave, "Aucun monstre n'a pu apparaître. Vérifiez le spawn de la vague et l'espace disponible.");
            return;
        }
        // waveTotal ends up as the number that actually spawned (at least 1). If 7 of 10 appear,
        // the bar starts at 7/7.
        run.waveSpawned = true;
        run.waveTotal = wave.amount;
        run.waveTotal = Math.max(1, run.activeMobs.size());
        for (class_3222 player : players) {
            player.method_7353(RpText.info("Vague " + wave.number + " : " + run.activeMobs.size() + " monstre(s) arrivent."), false);
        }
        updateWaveBossBar(dungeon, run, players);
    }

    /**
     * Throttled to once per 3 s per dungeon and wave, since spawnWave retries on every tick.
     */
    private static void notifyWaveIssue(List<class_3222> players, Dungeon dungeon, Wave wave, String message) {
        String key = "wave-issue:" + dungeon.id + ":" + wave.number;
        long now = System.currentTimeMillis();
        if (now - AUTO_MESSAGE_COOLDOWNS.getOrDefault(key, 0L) < 3000L) return;
        AUTO_MESSAGE_COOLDOWNS.put(key, now);
        for (class_3222 player : players) player.method_7353(RpText.error(message), false);
    }

    /**
     * If the boss spawn fails, this returns silently with bossSpawned still false, and
     * tickDungeonRun retries on the next tick. Leftover wave mob UUIDs are forgotten once the boss
     * is out.
     */
    private static void spawnRunBoss(MinecraftServer server, Dungeon dungeon, DungeonRun run, List<class_3222> players) {
        // Without a boss spawn and boss mob, the run completes as soon as the last wave is
        // cleared.
        if (!dungeon.bossSpawnDefined || dungeon.bossMob == null || dungeon.bossMob.isBlank()) {
            completeDungeonRun(server, dungeon, players);
            return;
        }
        class_1297 boss = spawnMob(server, dungeon.bossSpawnWorld, dungeon.bossSpawnX, dungeon.bossSpawnY, dungeon.bossSpawnZ, dungeon.bossMob, true, dungeon);
        if (!(boss instanceof class_1309 living)) return;
        run.bossSpawned = true;
        run.bossUuid = living.method_5667();
        run.activeMobs.clear();
        class_3213 bar = bossBar(dungeon.id, class_2561.method_43470(dungeonBossBarTitle(dungeon, "Boss")), class_1259.class_1260.field_5784, class_1259.class_1261.field_5795);
        updateBossBarPlayers(dungeon.id, players);
        updateBossBarForBoss(bar, dungeon, living);
        for (class_3222 player : players) player.method_7353(RpText.header("Boss : " + dungeon.name), false);
    }

    /**
     * Coins are paid first; if any player cannot receive them, nothing else happens and, since the
     * boss stays dead, completion is retried on every tick. Otherwise the bar, mobs and run are
     * cleared and the reset countdown starts. Then each player gets reputation, proof, experience
     * and a cooldown, and is moved to the entrance; the file is saved once at the end.
     */
    private static void completeDungeonRun(MinecraftServer server, Dungeon dungeon, List<class_3222> players) {
        DungeonData data = load(server);
        // In run mode this also includes online participants who are outside, for example during
        // their exit countdown. In waveless mode only the players inside.
        List<class_3222> completionPlayers = completionPlayers(server, dungeon, players);
        if (!grantRunCoinRewards(server, dungeon, completionPlayers)) return;
        clearBossBar(dungeon.id);
        clearDungeonEntities(server, dungeon);
        resetRun(dungeon.id);
        if (dungeon.resetCooldownSeconds > 0) {
            NEXT_RUN_START.put(dungeon.id, System.currentTimeMillis() + dungeon.resetCooldownSeconds * 1000L);
        }
        class_3218 entranceWorld = getWorld(server, dungeon.world);
        // Resolved once: if the chest can be found, every proof goes to the chest, with any
        // overflow handed to the player.
        boolean rewardChestReady = rewardChestInventory(server, dungeon) != null;
        for (class_3222 player : completionPlayers) {
            RpProfile profile = RpDataManager.get(player);
            // The sum is passed to setReputation as is; any clamping is left to the profile.
            if (dungeon.reputationReward != 0) profile.setReputation(profile.getReputation() + dungeon.reputationReward);
            if (dungeon.bossProofEnabled && dungeon.bossProofAmount > 0) {
                class_1799 proof = createBossProofStack(dungeon);
                if (rewardChestReady) depositRewardStack(server, dungeon, player, proof);
                else giveOrDrop(player, proof);
                player.method_7353(RpText.info("Preuve de boss récupérée : " + dungeon.bossProofName + "."), false);
            }
            profile.addQuestHistory("Donjon " + dungeon.name + " terminé");
            JobSkillManager.awardExperience(player, profile, 35, "donjon", Integer.toString(dungeon.id));
            RpDataManager.save(player);
            GuildCardItem.syncOwnedCards(player, profile);
            // Written into the data loaded at the top of this method. The single save after the
            // loop persists all cooldowns together.
            markCooldown(data, player.method_5667(), dungeon.id, dungeon.cooldownMinutes);
            if (rewardChestReady) player.method_7353(RpText.coin("Les objets de récompense ont été déposés dans le coffre de fin ; les pièces vont dans votre bourse."), false);
            player.method_7353(RpText.success("Donjon terminé : " + dungeon.name + " (" + dungeon.rewardText() + ")"), false);
            playDungeonVictorySound(player);
            if (entranceWorld != null) {
                grantDungeonPosition(player, SecurityCapability.TELEPORT, "renrenix_rp:dungeon_complete",
                        entranceWorld, dungeon.x, dungeon.y, dungeon.z);
                // Players are moved only when the entrance world exists; rewards are granted
                // either way.
                player.method_14251(entranceWorld, dungeon.x, dungeon.y, dungeon.z, player.method_36454(), player.method_36455());
            }
        }
        save(server, data);
    }

    /**
     * Returns true when there is nothing to pay. A first pass checks every player and stops on the
     * first one without room. The second pass pays each player, and on any failure restores all
     * snapshots taken before the payouts.
     */
    private static boolean grantRunCoinRewards(MinecraftServer server, Dungeon dungeon, List<class_3222> players) {
        if (dungeon.rewardCoinAmount <= 0 || players.isEmpty()) return true;
        for (int i = 0; i < players.size(); i++) {
            if (!MoneyManager.canReceiveCoins(players.get(i), dungeon.rewardCoinType, dungeon.rewardCoinAmount)) {
                notifyRewardSpace(dungeon, players);
                return false;
            }
        }
        List<MoneyManager.MoneySnapshot> before = players.stream().map(MoneyManager::snapshot).toList();
        for (int i = 0; i < players.size(); i++) {
            if (!MoneyManager.giveCoins(players.get(i), dungeon.rewardCoinType, dungeon.rewardCoinAmount)) {
                // Undo every payout made so far so the group is rewarded all together or not at all
                for (int rollback = 0; rollback < players.size(); rollback++) {
                    MoneyManager.restore(players.get(rollback), before.get(rollback));
                }
                notifyRewardSpace(dungeon, players);
                return false;
            }
        }
        return true;
    }

    /**
     * Throttled to once per 5 s per dungeon, because a blocked completion repeats on every tick.
     */
    private static void notifyRewardSpace(Dungeon dungeon, List<class_3222> players) {
        String key = "reward-space:" + dungeon.id;
        long now = System.currentTimeMillis();
        if (now - AUTO_MESSAGE_COOLDOWNS.getOrDefault(key, 0L) < 5000L) return;
        AUTO_MESSAGE_COOLDOWNS.put(key, now);
        for (class_3222 player : players) {
            player.method_7353(RpText.error(
                    "Récompense du donjon en attente : libérez de la place dans les bourses du groupe."), false);
        }
    }

    private static void playDungeonVictorySound(class_3222 player) {
        player.method_17356(class_3417.field_14891, class_3419.field_15248, 0.85F, 1.05F);
        player.method_17356(class_3417.field_14725.comp_349(), class_3419.field_15248, 0.6F, 1.35F);
    }

    /**
     * Removes duplicates by UUID. Current players come first, then online participants who have
     * not abandoned. Without a run, only the current players are returned.
     */
    private static List<class_3222> completionPlayers(MinecraftServer server, Dungeon dungeon, List<class_3222> currentPlayers) {
        Set<UUID> seen = new HashSet<>();
        List<class_3222> result = new ArrayList<>();
        for (class_3222 player : currentPlayers) {
            if (!seen.add(player.method_5667())) continue;
            result.add(player);
        }
        DungeonRun run = RUNS.get(dungeon.id);
        if (run == null) return result;
        for (UUID uuid : run.participants) {
            if (run.abandonedPlayers.contains(uuid) || !seen.add(uuid)) continue;
            class_3222 player = server.method_3760().method_14602(uuid);
            if (player != null) result.add(player);
        }
        return result;
    }

    /**
     * The stack size is bossProofAmount (1..64 when enabled). NBT records the proof kind, dungeon
     * id and dungeon name.
     */
    private static class_1799 createBossProofStack(Dungeon dungeon) {
        class_1799 stack = new class_1799(ModItems.PREUVE_BOSS_DONJON, dungeon.bossProofAmount);
        stack.method_7977(class_2561.method_43470(dungeon.bossProofName));
        class_2487 nbt = stack.method_7948();
        nbt.method_10582("RenrenixProof", "donjon");
        nbt.method_10569("RenrenixDungeonId", dungeon.id);
        nbt.method_10582("RenrenixDungeonName", dungeon.name);
        return stack;
    }

    /**
     * Returns false without giving anything when proofs are disabled or the dungeon is null.
     */
    public static boolean giveBossProof(class_3222 player, Dungeon dungeon) {
        if (dungeon == null || !dungeon.bossProofEnabled || dungeon.bossProofAmount <= 0) return false;
        giveOrDrop(player, createBossProofStack(dungeon));
        return true;
    }

    /**
     * Falls back to method_7328 with the stack when method_7394 returns false.
     */
    private static void giveOrDrop(class_3222 player, class_1799 stack) {
        if (!player.method_31548().method_7394(stack)) player.method_7328(stack, false);
    }

    /**
     * Whatever the chest cannot take goes to the player through giveOrDrop, along with a message.
     */
    private static void depositRewardStack(MinecraftServer server, Dungeon dungeon, class_3222 fallbackPlayer, class_1799 stack) {
        if (stack.method_7960()) return;
        class_1799 remaining = insertRewardStack(server, dungeon, stack);
        if (!remaining.method_7960()) {
            giveOrDrop(fallbackPlayer, remaining);
            fallbackPlayer.method_7353(RpText.error("Le coffre de fin est plein : une partie de la récompense vous a été rendue directement."), false);
        }
    }

    /**
     * Works on a copy. It tops up matching stacks up to the limit from method_7914, and the first
     * empty slot takes the whole remainder. Example: 10 proofs, slot 0 holds 60 of a limit of 64 →
     * 4 merge, and the remaining 6 go into empty slot 1. Returns what did not fit, or the
     * untouched stack when there is no chest.
     */
    private static class_1799 insertRewardStack(MinecraftServer server, Dungeon dungeon, class_1799 stack) {
        class_1263 inventory = rewardChestInventory(server, dungeon);
        if (inventory == null) return stack;
        class_1799 remaining = stack.method_7972();
        for (int slot = 0; slot < inventory.method_5439() && !remaining.method_7960(); slot++) {
            class_1799 current = inventory.method_5438(slot);
            if (current.method_7960()) {
                inventory.method_5447(slot, remaining.method_7972());
                remaining.method_7939(0);
                break;
            }
            if (class_1799.method_31577(current, remaining) && current.method_7947() < current.method_7914()) {
                int moved = Math.min(remaining.method_7947(), current.method_7914() - current.method_7947());
                current.method_7933(moved);
                remaining.method_7934(moved);
            }
        }
        inventory.method_5431();
        return remaining;
    }

    /**
     * Returns null when no chest is defined, its world is missing, or the block there is no longer
     * a class_1263.
     */
    private static class_1263 rewardChestInventory(MinecraftServer server, Dungeon dungeon) {
        if (!dungeon.rewardChestDefined) return null;
        class_3218 world = getWorld(server, dungeon.rewardChestWorld);
        if (world == null) return null;
        class_2338 pos = class_2338.method_49637(dungeon.rewardChestX, dungeon.rewardChestY, dungeon.rewardChestZ);
        return world.method_8321(pos) instanceof class_1263 inventory ? inventory : null;
    }

    /**
     * Adds 1 to the max corners so the outline covers the last block fully. Wave rooms use the
     * waveRoom particle, and spawn points are columns, with the boss spawn drawn in its own
     * particle.
     */
    private static void drawPreview(MinecraftServer server, class_3222 player, Dungeon dungeon) {
        if (dungeon.zoneDefined) {
            class_3218 world = getWorld(server, dungeon.zoneWorld);
            if (world != null) drawBox(world, player, dungeon.zoneX1, dungeon.zoneY1, dungeon.zoneZ1,
                    dungeon.zoneX2 + 1.0, dungeon.zoneY2 + 1.0, dungeon.zoneZ2 + 1.0, false);
        }
        for (Wave wave : dungeon.waves) {
            if (wave.roomDefined) {
                class_3218 world = getWorld(server, wave.roomWorld);
                if (world != null) drawBox(world, player, wave.roomX1, wave.roomY1, wave.roomZ1,
                        wave.roomX2 + 1.0, wave.roomY2 + 1.0, wave.roomZ2 + 1.0, true);
            }
            if (wave.spawnDefined) {
                class_3218 world = getWorld(server, wave.spawnWorld);
                if (world != null) drawPoint(world, player, wave.spawnX, wave.spawnY, wave.spawnZ, false);
            }
        }
        if (dungeon.bossSpawnDefined) {
            class_3218 world = getWorld(server, dungeon.bossSpawnWorld);
            if (world != null) drawPoint(world, player, dungeon.bossSpawnX, dungeon.bossSpawnY, dungeon.bossSpawnZ, true);
        }
    }

    /**
     * Nothing is drawn when the viewer is in another world. The spacing is the longest edge / 12,
     * clamped to 1..4: a 30-block edge gives 2.5, and a 6-block edge gives 1. Particles go along
     * all twelve edges.
     */
    private static void drawBox(class_3218 world, class_3222 viewer, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ, boolean waveRoom) {
        if (!viewer.method_37908().method_27983().equals(world.method_27983())) return;
        double step = Math.max(1.0, Math.min(4.0, Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ)) / 12.0));
        for (double x = minX; x <= maxX; x += step) {
            spawnPreviewParticle(world, x, minY, minZ, waveRoom);
            spawnPreviewParticle(world, x, minY, maxZ, waveRoom);
            spawnPreviewParticle(world, x, maxY, minZ, waveRoom);
            spawnPreviewParticle(world, x, maxY, maxZ, waveRoom);
        }
        for (double y = minY; y <= maxY; y += step) {
            spawnPreviewParticle(world, minX, y, minZ, waveRoom);
            spawnPreviewParticle(world, minX, y, maxZ, waveRoom);
            spawnPreviewParticle(world, maxX, y, minZ, waveRoom);
            spawnPreviewParticle(world, maxX, y, maxZ, waveRoom);
        }
        for (double z = minZ; z <= maxZ; z += step) {
            spawnPreviewParticle(world, minX, minY, z, waveRoom);
            spawnPreviewParticle(world, minX, maxY, z, waveRoom);
            spawnPreviewParticle(world, maxX, minY, z, waveRoom);
            spawnPreviewParticle(world, maxX, maxY, z, waveRoom);
        }
    }

    private static void spawnPreviewParticle(class_3218 world, double x, double y, double z, boolean waveRoom) {
        world.method_14199(waveRoom ? class_2398.field_11207 : class_2398.field_11211, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * A vertical column of 9 particles from 0 to 2 blocks in 0.25 steps, plus a burst of 12 at 1
     * block.
     */
    private static void drawPoint(class_3218 world, class_3222 viewer, double x, double y, double z, boolean boss) {
        if (!viewer.method_37908().method_27983().equals(world.method_27983())) return;
        for (double dy = 0.0; dy <= 2.0; dy += 0.25) {
            world.method_14199(boss ? class_2398.field_11209 : class_2398.field_11240,
                    x, y + dy, z, 1, 0.1, 0.0, 0.1, 0.0);
        }
        world.method_14199(boss ? class_2398.field_11209 : class_2398.field_11240,
                x, y + 1.0, z, 12, 0.8, 0.2, 0.8, 0.0);
    }

    /**
     * The fraction of the reset countdown left: 15 s left of 30 gives 0.5. The total has a floor
     * of 1 s so that a setting of 0 does not divide by zero, and the result is clamped to 0..1 in
     * case the setting changed mid-countdown.
     */
    private static float resetCooldownPercent(Dungeon dungeon, long readyAt, long now) {
        long remainingMs = Math.max(0L, readyAt - now);
        int totalSeconds = Math.max(1, dungeon.resetCooldownSeconds);
        return Math.max(0.0F, Math.min(1.0F, remainingMs / (totalSeconds * 1000.0F)));
    }

    /**
     * Progress is remaining seconds / 15, so the bar drains from full to about one fifteenth.
     */
    private static void updateDungeonPreparationBar(Dungeon dungeon, long readyAt, List<class_3222> players) {
        long remaining = Math.max(1L, (long) Math.ceil((readyAt - System.currentTimeMillis()) / 1000.0));
        class_3213 bar = bossBar(dungeon.id,
                class_2561.method_43470(dungeonBossBarTitle(dungeon, "Début du donjon dans " + remaining + "s")),
                class_1259.class_1260.field_5780, class_1259.class_1261.field_5795);
        bar.method_5408(Math.max(0.0F, Math.min(1.0F, remaining / (float) DUNGEON_GROUP_START_SECONDS)));
        updateBossBarPlayers(dungeon.id, players);
    }

    /**
     * Progress is remaining mobs / total, for example 3 of 7 → 0.43. If waveIndex is past the
     * list, the number shown is index + 1.
     */
    private static void updateWaveBossBar(Dungeon dungeon, DungeonRun run, List<class_3222> players) {
        int remaining = run.activeMobs.size();
        int total = Math.max(1, run.waveTotal);
        int waveNumber = run.waveIndex < dungeon.waves.size() ? dungeon.waves.get(run.waveIndex).number : run.waveIndex + 1;
        class_3213 bar = bossBar(dungeon.id,
                class_2561.method_43470(dungeonBossBarTitle(dungeon,
                        "Vague " + waveNumber + "/" + dungeon.waves.size() + " - " + remaining + " restant(s)")),
                class_1259.class_1260.field_5782, class_1259.class_1261.field_5791);
        bar.method_5408(Math.max(0.0F, Math.min(1.0F, (float) remaining / total)));
        updateBossBarPlayers(dungeon.id, players);
    }

    /**
     * A full bar tells players in the zone that the wave waits for someone to enter its room.
     */
    private static void updateWaveWaitingBar(Dungeon dungeon, Wave wave, List<class_3222> players) {
        class_3213 bar = bossBar(dungeon.id,
                class_2561.method_43470(dungeonBossBarTitle(dungeon,
                        "Vague " + wave.number + " - En attente de la salle")),
                class_1259.class_1260.field_5780, class_1259.class_1261.field_5791);
        bar.method_5408(1.0F);
        updateBossBarPlayers(dungeon.id, players);
    }

    /**
     * Progress is remaining seconds / delay: 4 s left of a 10 s delay → 0.4. The delay has a floor
     * of 1.
     */
    private static void updateWaveCountdownBar(Dungeon dungeon, Wave wave, long readyAt, List<class_3222> players) {
        long remaining = Math.max(1L, (long) Math.ceil((readyAt - System.currentTimeMillis()) / 1000.0));
        class_3213 bar = bossBar(dungeon.id,
                class_2561.method_43470(dungeonBossBarTitle(dungeon, "Vague " + wave.number + " - " + remaining + "s")),
                class_1259.class_1260.field_5782, class_1259.class_1261.field_5795);
        int delay = Math.max(1, wave.delaySeconds);
        bar.method_5408(Math.max(0.0F, Math.min(1.0F, (float) remaining / delay)));
        updateBossBarPlayers(dungeon.id, players);
    }

    /**
     * The title shows health rounded: 37.6 of 120 reads 38/120 with progress 0.313. The recorded
     * max from spawn time is preferred over the live value.
     */
    private static void updateBossBarForBoss(class_3213 bar, Dungeon dungeon, class_1309 boss) {
        float maxHealth = Math.max(1.0F, BOSS_MAX_HEALTH.getOrDefault(boss.method_5667(), boss.method_6063()));
        float health = Math.max(0.0F, boss.method_6032());
        float percent = health / maxHealth;
        bar.method_5413(class_2561.method_43470(dungeonBossBarTitle(dungeon, boss.method_5477().getString())
                + " - " + Math.round(health) + "/" + Math.round(maxHealth)));
        bar.method_5416(class_1259.class_1260.field_5784);
        bar.method_5409(class_1259.class_1261.field_5795);
        bar.method_5408(Math.max(0.0F, Math.min(1.0F, percent)));
    }

    /**
     * Thresholds are checked in order on every tick. A boss that drops from 80% to 10% between
     * ticks fires phases 1, 2 and 3 in this one call.
     */
    private static void tickBossPhases(MinecraftServer server, Dungeon dungeon, class_1309 boss, List<class_3222> players) {
        if (players.isEmpty()) return;
        float maxHealth = Math.max(1.0F, BOSS_MAX_HEALTH.getOrDefault(boss.method_5667(), boss.method_6063()));
        float percent = Math.max(0.0F, boss.method_6032()) / maxHealth;
        if (percent <= 0.70F) triggerBossPhase(server, dungeon, boss, players, 1);
        if (percent <= 0.40F) triggerBossPhase(server, dungeon, boss, players, 2);
        if (percent <= 0.15F) triggerBossPhase(server, dungeon, boss, players, 3);
    }

    /**
     * The mask persists per dungeon until resetRun or a waveless boss respawn clears it.
     */
    private static void triggerBossPhase(MinecraftServer server, Dungeon dungeon, class_1309 boss, List<class_3222> players, int phase) {
        // Each phase fires once per boss: its bit is remembered in the dungeon's mask
        int bit = 1 << phase;
        int mask = BOSS_PHASE_MASKS.getOrDefault(dungeon.id, 0);
        if ((mask & bit) != 0) return;
        BOSS_PHASE_MASKS.put(dungeon.id, mask | bit);
        String message = switch (phase) {
            case 1 -> "Le boss entre en rage.";
            case 2 -> "Le boss appelle les ténèbres.";
            default -> "Le boss tente son dernier assaut.";
        };
        for (class_3222 player : players) {
            player.method_7353(RpText.error(message), false);
            // The pitch rises per phase: 0.83, 0.91, 0.99.
            player.method_17356(class_3417.field_15163, class_3419.field_15248, 0.8F, 0.75F + phase * 0.08F);
            applyConfiguredBossAttack(dungeon, boss, player, phase);
            // Durations grow with the phase: the first effect lasts 110, 140 or 170 ticks (level
            // index 1 from phase 2). The second effect is added from phase 2 for 130 or 155 ticks,
            // and the third in phase 3 for 90 ticks.
            player.method_6092(new class_1293(class_1294.field_5909, 80 + phase * 30, phase >= 2 ? 1 : 0));
            if (phase >= 2) player.method_6092(new class_1293(class_1294.field_5911, 80 + phase * 25, 0));
            if (phase >= 3) player.method_6092(new class_1293(class_1294.field_38092, 90, 0));
        }
        if (boss.method_37908() instanceof class_3218 world) {
            world.method_14199(class_2398.field_22246, boss.method_23317(), boss.method_23323(0.5), boss.method_23321(),
                    32 + phase * 16, 1.4, 0.7, 1.4, 0.04);
            world.method_14199(class_2398.field_11251, boss.method_23317(), boss.method_23323(0.5), boss.method_23321(),
                    24 + phase * 12, 1.2, 0.5, 1.2, 0.03);
        }
        // Adds come only for "renforts" and "mixte", the two normalized types not excluded here.
        String attack = normalizeBossAttackType(dungeon.bossAttackType);
        if (!"aucune".equals(attack) && !"flammes".equals(attack) && !"ombre".equals(attack)
                && !"projection".equals(attack)) {
            spawnBossPhaseAdds(server, dungeon, boss, players, phase);
        }
    }

    /**
     * Does nothing for "aucune" and "renforts". "mixte" applies all three effects. The fire value
     * is min(8, 2 + phase + power / 3): phase 2, power 5 → 5. The push points from the boss to the
     * player, with length 0.35 + 0.12·phase + 0.03·power plus an upward 0.18 + 0.04·phase.
     */
    private static void applyConfiguredBossAttack(Dungeon dungeon, class_1309 boss, class_3222 player, int phase) {
        String attack = normalizeBossAttackType(dungeon.bossAttackType);
        int power = Math.max(1, Math.min(10, dungeon.bossAttackPower));
        if ("aucune".equals(attack) || "renforts".equals(attack)) return;
        if ("flammes".equals(attack) || "mixte".equals(attack)) player.method_5639(Math.min(8, 2 + phase + power / 3));
        if ("ombre".equals(attack) || "mixte".equals(attack)) {
            player.method_6092(new class_1293(class_1294.field_5911, 90 + power * 8, 0));
            player.method_6092(new class_1293(class_1294.field_38092, 80 + phase * 20 + power * 6, 0));
        }
        if ("projection".equals(attack) || "mixte".equals(attack)) {
            class_243 direction = player.method_19538().method_1020(boss.method_19538());
            // Within 0.1 block of the boss, a fixed direction is used so the normalization is not
            // applied to a near-zero vector.
            if (direction.method_1027() < 0.01) direction = new class_243(0.0, 0.0, 1.0);
            class_243 velocity = direction.method_1029().method_1021(0.35 + phase * 0.12 + power * 0.03)
                    .method_1031(0.0, 0.18 + phase * 0.04, 0.0);
            // The grant's scalar is the push magnitude with a floor of 1.0, and the grant is
            // recorded before the velocity is applied.
            RenrenixSecurity.grantScalar(player, SecurityCapability.FORCED_MOVEMENT,
                    "renrenix_rp:dungeon_boss_projection", Math.max(1.0, velocity.method_1033()), 1500L,
                    Map.of("phase", Integer.toString(phase), "power", Integer.toString(power)));
            player.method_5762(velocity.field_1352, velocity.field_1351, velocity.field_1350);
            player.field_6037 = true;
        }
    }

    /**
     * min(16, phase + power) adds spaced evenly on a 2-block circle around the boss: phase 2 with
     * power 2 gives 4 adds at 90° steps. Targets are spread round-robin over the players. Adds are
     * not in run.activeMobs, so they never delay completion.
     */
    private static void spawnBossPhaseAdds(MinecraftServer server, Dungeon dungeon, class_1309 boss, List<class_3222> players, int phase) {
        String mobType = dungeon.mobType == null || dungeon.mobType.isBlank() ? "minecraft:zombie" : dungeon.mobType;
        int amount = Math.min(16, phase + Math.max(1, dungeon.bossAttackPower));
        for (int index = 0; index < amount; index++) {
            double angle = Math.PI * 2.0 * index / Math.max(1, amount);
            double x = boss.method_23317() + Math.cos(angle) * 2.0;
            double z = boss.method_23321() + Math.sin(angle) * 2.0;
            class_1297 entity = spawnMob(server, boss.method_37908().method_27983().method_29177().toString(), x,
                    boss.method_23318(), z, mobType, false, dungeon);
            if (entity instanceof class_1308 mob && !players.isEmpty()) {
                mob.method_5980(players.get(index % players.size()));
            }
        }
    }

    /**
     * Falls back to "Donjon" for a missing name and "En cours" for a missing status.
     */
    private static String dungeonBossBarTitle(Dungeon dungeon, String status) {
        String name = dungeon == null || dungeon.name == null || dungeon.name.isBlank() ? "Donjon" : dungeon.name;
        String cleanStatus = status == null || status.isBlank() ? "En cours" : status;
        return name + " - " + cleanStatus;
    }

    /**
     * One bar per dungeon: an existing bar gets the new name, color and overlay, and
     * method_14091(true) is applied on every call.
     */
    private static class_3213 bossBar(int dungeonId, class_2561 name, class_1259.class_1260 color, class_1259.class_1261 overlay) {
        class_3213 bar = BOSS_BARS.get(dungeonId);
        if (bar == null) {
            bar = new class_3213(name, color, overlay);
            BOSS_BARS.put(dungeonId, bar);
        } else {
            bar.method_5413(name);
            bar.method_5416(color);
            bar.method_5409(overlay);
        }
        bar.method_14091(true);
        return bar;
    }

    /**
     * Syncs by difference: players not wanted are removed first, then missing ones are added.
     * Passing an empty list clears the bar's audience. Nothing happens if the dungeon has no bar.
     */
    private static void updateBossBarPlayers(int dungeonId, List<class_3222> players) {
        class_3213 bar = BOSS_BARS.get(dungeonId);
        if (bar == null) return;
        Set<class_3222> desired = new HashSet<>(players);
        for (class_3222 current : new ArrayList<>(bar.method_14092())) {
            if (!desired.contains(current)) bar.method_14089(current);
        }
        for (class_3222 player : desired) {
            if (!bar.method_14092().contains(player)) bar.method_14088(player);
        }
    }

    /**
     * The bar gets method_14094 and is forgotten; the next bossBar call creates a fresh one.
     */
    private static void clearBossBar(int dungeonId) {
        class_3213 bar = BOSS_BARS.remove(dungeonId);
        if (bar != null) {
            bar.method_14094();
        }
    }

    /**
     * Drops UUIDs whose entity cannot be found in any world, fails method_5805, or passes
     * method_31481.
     */
    private static void cleanupRunEntities(MinecraftServer server, DungeonRun run) {
        run.activeMobs.removeIf(uuid -> {
            class_1297 entity = findEntity(server, uuid);
            return entity == null || !entity.method_5805() || entity.method_31481();
        });
    }

    /**
     * When the tracked set is empty, it is rebuilt from tags first. A boss is confined to the room
     * holding its spawn, a wave mob to its wave's room, and anything else to the dungeon zone. A
     * player attacking from outside that area has the mob's target cleared and, for rooms, gets a
     * warning. A mob outside is moved back; if moving fails, it stops being tracked.
     */
    private static void containDungeonEntities(MinecraftServer server, Dungeon dungeon) {
        Set<UUID> tracked = DUNGEON_MOBS.computeIfAbsent(dungeon.id, ignored -> new HashSet<>());
        if (tracked.isEmpty()) scanTrackedDungeonMobs(server, dungeon, tracked);
        if (tracked.isEmpty()) return;
        tracked.removeIf(uuid -> {
            class_1297 entity = findEntity(server, uuid);
            if (!(entity instanceof class_1308 mob) || !mob.method_5805() || mob.method_31481()) return true;
            // A boss whose spawn lies in no wave room gets null here, has no wave tag either, and
            // falls through to zone containment.
            Wave bossRoom = bossContainmentRoom(dungeon);
            if (mob.method_5752().contains(BOSS_TAG) && bossRoom != null) {
                class_1309 target = mob.method_5968();
                if (target instanceof class_3222 player && !isInsideWaveRoom(player, bossRoom)) {
                    warnDungeonRuleViolation(server, dungeon, player, "attaque le boss hors de son arène");
                    mob.method_5980(null);
                    mob.method_5942().method_6340();
                }
                if (!isInsideWaveRoom(mob, bossRoom)) return !returnMobToWaveRoom(server, dungeon, bossRoom, mob);
                return false;
            }
            Wave wave = waveForMob(dungeon, mob);
            if (wave != null && wave.roomDefined) {
                class_1309 target = mob.method_5968();
                if (target instanceof class_3222 player && !isInsideWaveRoom(player, wave)) {
                    warnDungeonRuleViolation(server, dungeon, player, "attaque la vague " + wave.number + " hors de sa salle");
                    mob.method_5980(null);
                    mob.method_5942().method_6340();
                }
                if (!isInsideWaveRoom(mob, wave)) return !returnMobToWaveRoom(server, dungeon, wave, mob);
                return false;
            }
            class_1309 target = mob.method_5968();
            if (target instanceof class_3222 player && !isInsideDungeonZone(player, dungeon)) {
                mob.method_5980(null);
                mob.method_5942().method_6340();
            }
            if (!isInsideDungeonZone(mob, dungeon)) return !returnMobToDungeon(server, dungeon, mob);
            return false;
        });
        // An emptied set is removed so the next tick rescans the area.
        if (tracked.isEmpty()) DUNGEON_MOBS.remove(dungeon.id);
    }

    /**
     * Searches the zone plus 12 blocks. It matches this dungeon's id tag or any of the three
     * shared tags, so tagged mobs of a neighbouring dungeon within that margin are collected too.
     */
    private static void scanTrackedDungeonMobs(MinecraftServer server, Dungeon dungeon, Set<UUID> tracked) {
        if (!dungeon.zoneDefined) return;
        class_3218 world = getWorld(server, dungeon.zoneWorld);
        if (world == null) return;
        String dungeonIdTag = dungeonIdTag(dungeon.id);
        for (class_1308 mob : world.method_8390(class_1308.class, dungeon.zoneBox().method_1014(12.0),
                entity -> entity.method_5752().contains(dungeonIdTag)
                        || entity.method_5752().contains(DUNGEON_TAG)
                        || entity.method_5752().contains(WAVE_TAG)
                        || entity.method_5752().contains(BOSS_TAG))) {
            tracked.add(mob.method_5667());
        }
    }

    /**
     * Returns false after calling method_31472 when the mob is in another world than the zone.
     * Otherwise the target is cleared and the mob moved, returning true.
     */
    private static boolean returnMobToDungeon(MinecraftServer server, Dungeon dungeon, class_1308 mob) {
        class_3218 world = getWorld(server, dungeon.zoneWorld);
        if (world == null || mob.method_37908() != world) {
            mob.method_31472();
            return false;
        }
        class_243 target = containmentPosition(world, dungeon, mob);
        mob.method_5980(null);
        mob.method_5942().method_6340();
        mob.method_5808(target.field_1352, target.field_1351, target.field_1350, mob.method_36454(), mob.method_36455());
        return true;
    }

    /**
     * Same as returnMobToDungeon, but the mob is placed back inside the wave's room.
     */
    private static boolean returnMobToWaveRoom(MinecraftServer server, Dungeon dungeon, Wave wave, class_1308 mob) {
        class_3218 world = getWorld(server, wave.roomWorld);
        if (world == null || mob.method_37908() != world) {
            mob.method_31472();
            return false;
        }
        class_243 target = waveContainmentPosition(world, dungeon, wave, mob);
        mob.method_5980(null);
        mob.method_5942().method_6340();
        mob.method_5808(target.field_1352, target.field_1351, target.field_1350, mob.method_36454(), mob.method_36455());
        return true;
    }

    /**
     * Throttled to once per 5 s per player and dungeon. The player gets a rule reminder, and every
     * online staff member gets the reason on the staff channel.
     */
    private static void warnDungeonRuleViolation(MinecraftServer server, Dungeon dungeon, class_3222 player, String reason) {
        String key = "dungeon-rule:" + player.method_5667() + ":" + dungeon.id;
        long now = System.currentTimeMillis();
        if (now - AUTO_MESSAGE_COOLDOWNS.getOrDefault(key, 0L) < 5000L) return;
        AUTO_MESSAGE_COOLDOWNS.put(key, now);
        player.method_7353(RpText.error("Vous devez combattre les monstres depuis la salle prévue du donjon."), false);
        String name = RpDataManager.get(player).getDisplayName(player.method_5477().getString());
        for (class_3222 staff : server.method_3760().method_14571()) {
            if (StaffManager.isStaff(staff)) {
                ChatChannelServerNetworking.send(staff, ChatChannel.STAFF,
                        RpText.staff("Donjon >> " + name + " ne respecte pas les règles du donjon "
                                + dungeon.name + " : " + reason + "."));
            }
        }
    }

    /**
     * Bosses go to the boss spawn, other mobs to the mob spawn. Without a mob spawn, they go to
     * the zone's centre with their own height clamped into the zone.
     */
    private static class_243 containmentPosition(class_3218 world, Dungeon dungeon, class_1308 mob) {
        if (mob.method_5752().contains(BOSS_TAG) && dungeon.bossSpawnDefined) {
            return safeSpawnPosition(world, dungeon.bossSpawnX, dungeon.bossSpawnY, dungeon.bossSpawnZ);
        }
        if (dungeon.mobSpawnDefined) {
            return safeSpawnPosition(world, dungeon.mobSpawnX, dungeon.mobSpawnY, dungeon.mobSpawnZ);
        }
        double x = (dungeon.zoneX1 + dungeon.zoneX2) / 2.0;
        double y = Math.max(dungeon.zoneY1, Math.min(dungeon.zoneY2, mob.method_23318()));
        double z = (dungeon.zoneZ1 + dungeon.zoneZ2) / 2.0;
        return safeSpawnPosition(world, x, y, z);
    }

    /**
     * The boss spawn or the wave spawn is used only when it lies inside this room in the same
     * world. Otherwise the room's centre is used, with the mob's height clamped into the room.
     */
    private static class_243 waveContainmentPosition(class_3218 world, Dungeon dungeon, Wave wave, class_1308 mob) {
        if (mob.method_5752().contains(BOSS_TAG) && dungeon.bossSpawnDefined
                && dungeon.bossSpawnWorld.equals(wave.roomWorld)
                && isInsideWaveRoom(dungeon.bossSpawnWorld, new class_243(dungeon.bossSpawnX, dungeon.bossSpawnY,
                        dungeon.bossSpawnZ), wave)) {
            return safeSpawnPosition(world, dungeon.bossSpawnX, dungeon.bossSpawnY, dungeon.bossSpawnZ);
        }
        if (wave.spawnDefined && wave.spawnWorld.equals(wave.roomWorld)
                && isInsideWaveRoom(wave.spawnWorld, new class_243(wave.spawnX, wave.spawnY, wave.spawnZ), wave)) {
            return safeSpawnPosition(world, wave.spawnX, wave.spawnY, wave.spawnZ);
        }
        double x = (wave.roomX1 + wave.roomX2) / 2.0;
        double y = Math.max(wave.roomY1, Math.min(wave.roomY2, mob.method_23318()));
        double z = (wave.roomZ1 + wave.roomZ2) / 2.0;
        return safeSpawnPosition(world, x, y, z);
    }

    /**
     * Clears all runtime state of one dungeon except the spawn timers and message throttles, and
     * removes no entities. Callers run clearDungeonEntities first, while RUNS and ACTIVE_BOSSES
     * still hold the UUIDs to remove.
     */
    private static void resetRun(int dungeonId) {
        DungeonRun run = RUNS.remove(dungeonId);
        if (run != null && run.bossUuid != null) {
            BOSS_MAX_HEALTH.remove(run.bossUuid);
        }
        UUID activeBoss = ACTIVE_BOSSES.remove(dungeonId);
        if (activeBoss != null) {
            BOSS_MAX_HEALTH.remove(activeBoss);
        }
        BOSS_PHASE_MASKS.remove(dungeonId);
        NEXT_RUN_START.remove(dungeonId);
        PREPARING_RUNS.remove(dungeonId);
        DUNGEON_MOBS.remove(dungeonId);
        clearBossBar(dungeonId);
    }

    /**
     * Removes run mobs, the run boss, the tracked boss and tracked mobs by UUID in any world. It
     * then sweeps the zone plus 4 blocks for shared tags, which catches mobs whose UUIDs were
     * never recorded.
     */
    private static void clearDungeonEntities(MinecraftServer server, Dungeon dungeon) {
        DungeonRun run = RUNS.get(dungeon.id);
        if (run != null) {
            for (UUID uuid : new HashSet<>(run.activeMobs)) {
                class_1297 entity = findEntity(server, uuid);
                if (entity != null) entity.method_31472();
            }
            class_1297 boss = findEntity(server, run.bossUuid);
            if (boss != null) boss.method_31472();
        }
        class_1297 activeBoss = findEntity(server, ACTIVE_BOSSES.get(dungeon.id));
        if (activeBoss != null) activeBoss.method_31472();
        Set<UUID> tracked = DUNGEON_MOBS.remove(dungeon.id);
        if (tracked != null) {
            for (UUID uuid : tracked) {
                class_1297 entity = findEntity(server, uuid);
                if (entity != null) entity.method_31472();
            }
        }
        if (!dungeon.zoneDefined) return;
        class_3218 world = getWorld(server, dungeon.zoneWorld);
        if (world == null) return;
        for (class_1308 mob : world.method_8390(class_1308.class, dungeon.zoneBox().method_1014(4.0),
                entity -> entity.method_5752().contains(DUNGEON_TAG)
                        || entity.method_5752().contains(WAVE_TAG)
                        || entity.method_5752().contains(BOSS_TAG))) {
            mob.method_31472();
        }
    }

    /**
     * Searches every world, so a mob that left its world is still found. Returns null for a null
     * UUID.
     */
    private static class_1297 findEntity(MinecraftServer server, UUID uuid) {
        if (uuid == null) return null;
        for (class_3218 world : server.method_3738()) {
            class_1297 entity = world.method_14190(uuid);
            if (entity != null) return entity;
        }
        return null;
    }

    /**
     * Returns 0 when the zone or its world is missing. Compares the string form of
     * class_1299.method_5890 for each mob's type with mobType.
     */
    private static int countDungeonMobs(MinecraftServer server, Dungeon dungeon, String mobType) {
        class_3218 world = getWorld(server, dungeon.zoneWorld);
        if (world == null || !dungeon.zoneDefined) return 0;
        return world.method_8390(class_1308.class, dungeon.zoneBox().method_1014(2.0),
                mob -> !mob.method_31481() && class_1299.method_5890(mob.method_5864()).toString().equals(mobType)).size();
    }

    /**
     * Returns null for a missing world, the difficulty that spawnWave reports as peaceful, an
     * unknown type id, a type that is not class_1308, or a failed add. Bosses also get the boss
     * tag, a name, method_5880(true) and optionally the configured health.
     */
    private static class_1297 spawnMob(MinecraftServer server, String worldId, double x, double y, double z,
                                   String mobType, boolean boss, Dungeon dungeon) {
        class_3218 world = getWorld(server, worldId);
        if (world == null || world.method_8407() == class_1267.field_5801) return null;
        // The id string is looked up with class_1299.method_5898; an unknown id gives an empty
        // Optional.
        Optional<class_1299<?>> optional = class_1299.method_5898(mobType);
        if (optional.isEmpty()) return null;
        class_1297 entity = optional.get().method_5883(world);
        if (entity instanceof class_1308 mob) {
            class_243 spawn = safeSpawnPosition(world, x, y, z);
            class_2338 pos = new class_2338((int) Math.floor(spawn.field_1352), (int) Math.floor(spawn.field_1351),
                    (int) Math.floor(spawn.field_1350));
            mob.method_5808(spawn.field_1352, spawn.field_1351, spawn.field_1350,
                    world.field_9229.method_43057() * 360.0F, 0.0F);
            mob.method_5943(world, world.method_8404(pos), class_3730.field_16462, null, null);
            mob.method_5971();
            mob.method_5780(DUNGEON_TAG);
            mob.method_5780(dungeonIdTag(dungeon.id));
            if (boss) {
                mob.method_5780(BOSS_TAG);
                mob.method_5665(class_2561.method_43470("Boss - " + dungeon.name));
                mob.method_5880(true);
                // Positive bossHealth sets the attribute base value and current health together,
                // so the boss starts at full configured health.
                if (dungeon.bossHealth > 0.0) {
                    class_1324 maxHealth = mob.method_5996(class_5134.field_23716);
                    if (maxHealth != null) {
                        maxHealth.method_6192(dungeon.bossHealth);
                        mob.method_6033((float) dungeon.bossHealth);
                    }
                }
            }
            // UUIDs are recorded only after the world has accepted the mob.
            if (!world.method_8649(mob)) return null;
            DUNGEON_MOBS.computeIfAbsent(dungeon.id, ignored -> new HashSet<>()).add(mob.method_5667());
            if (boss) {
                ACTIVE_BOSSES.put(dungeon.id, mob.method_5667());
                BOSS_MAX_HEALTH.put(mob.method_5667(), Math.max(1.0F, mob.method_6063()));
            }
            return mob;
        }
        return null;
    }

    /**
     * Returns the centre of the first suitable block found, or the original coordinates when none
     * is found within range.
     */
    private static class_243 safeSpawnPosition(class_3218 world, double x, double y, double z) {
        class_2338 base = new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        class_2338 safe = findSafeSpawnBlock(world, base);
        if (safe != null) {
            return new class_243(safe.method_10263() + 0.5, safe.method_10264(), safe.method_10260() + 0.5);
        }
        return new class_243(x, y, z);
    }

    /**
     * Checks the centre column at heights -1..2 first, then squares of radius 1, 2 and 3. Each
     * square also revisits inner cells; the first match wins.
     */
    private static class_2338 findSafeSpawnBlock(class_3218 world, class_2338 center) {
        for (int dy = -1; dy <= 2; dy++) {
            class_2338 pos = center.method_10069(0, dy, 0);
            if (isSafeSpawnBlock(world, pos)) return pos;
        }
        for (int radius = 1; radius <= 3; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dy = -1; dy <= 2; dy++) {
                        class_2338 pos = center.method_10069(dx, dy, dz);
                        if (isSafeSpawnBlock(world, pos)) return pos;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The block and the one above pass method_26215, and the one below does not.
     */
    private static boolean isSafeSpawnBlock(class_3218 world, class_2338 pos) {
        return world.method_8320(pos).method_26215()
                && world.method_8320(pos.method_10084()).method_26215()
                && !world.method_8320(pos.method_10074()).method_26215();
    }

    /**
     * Also clears a stale boss entry and its max health when the UUID no longer resolves to a live
     * entity.
     */
    private static boolean isBossAlive(MinecraftServer server, int dungeonId) {
        UUID uuid = ACTIVE_BOSSES.get(dungeonId);
        if (uuid == null) return false;
        for (class_3218 world : server.method_3738()) {
            class_1297 entity = world.method_14190(uuid);
            if (entity != null && entity.method_5805() && !entity.method_31481()) {
                return true;
            }
        }
        UUID removed = ACTIVE_BOSSES.remove(dungeonId);
        if (removed != null) BOSS_MAX_HEALTH.remove(removed);
        return false;
    }

    /**
     * The world must match first. The bounds come from isInsideBlockVolume, which extends the max
     * corner.
     */
    private static boolean isInsideDungeonZone(class_3222 player, Dungeon dungeon) {
        if (!player.method_37908().method_27983().method_29177().toString().equals(dungeon.zoneWorld)) return false;
        class_243 pos = player.method_19538();
        return isInsideBlockVolume(pos, dungeon.zoneX1, dungeon.zoneY1, dungeon.zoneZ1,
                dungeon.zoneX2, dungeon.zoneY2, dungeon.zoneZ2);
    }

    private static boolean isInsideDungeonZone(class_1297 entity, Dungeon dungeon) {
        if (!entity.method_37908().method_27983().method_29177().toString().equals(dungeon.zoneWorld)) return false;
        class_243 pos = entity.method_19538();
        return isInsideBlockVolume(pos, dungeon.zoneX1, dungeon.zoneY1, dungeon.zoneZ1,
                dungeon.zoneX2, dungeon.zoneY2, dungeon.zoneZ2);
    }

    /**
     * When the wave has no room, the same list object comes back unfiltered.
     */
    private static List<class_3222> playersInsideWaveRoom(List<class_3222> players, Wave wave) {
        if (!wave.roomDefined) return players;
        List<class_3222> inside = new ArrayList<>();
        for (class_3222 player : players) {
            if (isInsideWaveRoom(player, wave)) inside.add(player);
        }
        return inside;
    }

    /**
     * A wave without a room counts as containing the player, unlike the world-and-position
     * overload, which returns false in that case.
     */
    private static boolean isInsideWaveRoom(class_3222 player, Wave wave) {
        if (!wave.roomDefined) return true;
        if (!player.method_37908().method_27983().method_29177().toString().equals(wave.roomWorld)) return false;
        class_243 pos = player.method_19538();
        return isInsideBlockVolume(pos, wave.roomX1, wave.roomY1, wave.roomZ1, wave.roomX2, wave.roomY2, wave.roomZ2);
    }

    private static boolean isInsideWaveRoom(class_1297 entity, Wave wave) {
        if (!wave.roomDefined) return true;
        return isInsideWaveRoom(entity.method_37908().method_27983().method_29177().toString(), entity.method_19538(), wave);
    }

    /**
     * Returns false when the wave has no room, which lets bossContainmentRoom and
     * waveContainmentPosition skip roomless waves.
     */
    private static boolean isInsideWaveRoom(String worldId, class_243 pos, Wave wave) {
        return wave.roomDefined
                && wave.roomWorld.equals(worldId)
                && isInsideBlockVolume(pos, wave.roomX1, wave.roomY1, wave.roomZ1, wave.roomX2, wave.roomY2, wave.roomZ2);
    }

    /**
     * Only the first tag with the wave prefix is considered. A number that fails to parse, or one
     * with no matching wave, gives null.
     */
    private static Wave waveForMob(Dungeon dungeon, class_1297 entity) {
        for (String tag : entity.method_5752()) {
            if (!tag.startsWith(WAVE_TAG_PREFIX)) continue;
            try {
                int number = Integer.parseInt(tag.substring(WAVE_TAG_PREFIX.length()));
                return dungeon.findWave(number);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the last wave in sorted order (the highest number) whose room contains the boss
     * spawn, or null.
     */
    private static Wave bossContainmentRoom(Dungeon dungeon) {
        if (!dungeon.bossSpawnDefined) return null;
        class_243 bossSpawn = new class_243(dungeon.bossSpawnX, dungeon.bossSpawnY, dungeon.bossSpawnZ);
        Wave selected = null;
        for (Wave wave : dungeon.waves) {
            if (isInsideWaveRoom(dungeon.bossSpawnWorld, bossSpawn, wave)) selected = wave;
        }
        return selected;
    }

    /**
     * Negative ids become 0 in the tag.
     */
    private static String dungeonIdTag(int dungeonId) {
        return DUNGEON_ID_TAG_PREFIX + Math.max(0, dungeonId);
    }

    /**
     * Numbers below 1 become 1 in the tag.
     */
    private static String waveTag(int waveNumber) {
        return WAVE_TAG_PREFIX + Math.max(1, waveNumber);
    }

    /**
     * The max corner is extended by 1 on x and z and by 2 on y, so a zone with maxY 70 still
     * accepts positions up to y 72.
     */
    private static boolean isInsideBlockVolume(class_243 pos, double minX, double minY, double minZ,
                                               double maxX, double maxY, double maxZ) {
        return pos.field_1352 >= minX && pos.field_1352 <= maxX + 1.0
                && pos.field_1351 >= minY && pos.field_1351 <= maxY + 2.0
                && pos.field_1350 >= minZ && pos.field_1350 <= maxZ + 1.0;
    }

    /**
     * Returns an empty string when access is allowed, otherwise the first failing check:
     * character, guild card, rank, reputation, then (only when requested) cooldown.
     */
    private static String accessDenial(DungeonData data, class_3222 player, Dungeon dungeon, boolean checkCooldown) {
        RpProfile profile = RpDataManager.get(player);
        if (!profile.isFirstJoinCompleted()) return "Vous devez d'abord créer votre personnage.";
        if (!profile.hasGuildCard()) return "Vous devez posséder une plaquette de guilde pour entrer dans ce donjon.";
        String rankDenial = rankAccessDenial(player, dungeon, true);
        if (!rankDenial.isBlank()) return rankDenial;
        if (profile.getReputation() < dungeon.minReputation) {
            return "Réputation insuffisante pour entrer dans ce donjon. Réputation minimum : " + dungeon.minReputation + ".";
        }
        if (checkCooldown) {
            int remaining = remainingCooldownSeconds(data, player.method_5667(), dungeon.id);
            if (remaining > 0) return "Vous devez patienter encore " + formatDuration(remaining) + " avant de retourner dans ce donjon.";
        }
        return "";
    }

    /**
     * The player is moved on every call, but the message is throttled to once per 3 s per player
     * and dungeon. Nothing happens if the entrance world is missing.
     */
    private static void rollbackToEntrance(class_3222 player, Dungeon dungeon, String message) {
        class_3218 world = getWorld(player.method_5682(), dungeon.world);
        if (world == null) return;
        grantDungeonPosition(player, SecurityCapability.POSITION_CORRECTION,
                "renrenix_rp:dungeon_entrance_rollback", world, dungeon.x, dungeon.y, dungeon.z);
        player.method_14251(world, dungeon.x, dungeon.y, dungeon.z, player.method_36454(), player.method_36455());
        String key = player.method_5667() + ":" + dungeon.id;
        long now = System.currentTimeMillis();
        if (now - AUTO_MESSAGE_COOLDOWNS.getOrDefault(key, 0L) < 3000L) return;
        AUTO_MESSAGE_COOLDOWNS.put(key, now);
        player.method_7353(RpText.error(message), false);
    }

    /**
     * All entrance moves share the 1.0 and 2,000 ms arguments to grantPosition.
     */
    private static void grantDungeonPosition(class_3222 player, SecurityCapability capability, String source,
            class_3218 world, double x, double y, double z) {
        RenrenixSecurity.grantPosition(
                player, capability, source, world, new class_243(x, y, z), 1.0, 2000L);
    }

    /**
     * With useDungeonZone true, escorts are counted inside the zone; otherwise within 16 blocks of
     * the player. Legacy, invalid-rank and none denials share one generic message.
     */
    private static String rankAccessDenial(class_3222 player, Dungeon dungeon, boolean useDungeonZone) {
        RpProfile profile = RpDataManager.get(player);
        GuildRank playerRank = GuildRank.fromString(profile.getGuildRank());
        GuildRank recommendedRank = GuildRank.fromString(dungeon.minRank);
        RankedContentAccessPolicy.Settings settings = RankedContentAccessPolicy.settings(
                dungeon.maxRankGap, dungeon.requiredEscorts);
        int escorts = countEligibleDungeonEscorts(player, dungeon, recommendedRank, useDungeonZone);
        RankedContentAccessPolicy.Decision decision = RankedContentAccessPolicy.decide(
                playerRank, recommendedRank, settings, escorts);
        if (decision.allowed()) return "";
        return switch (decision.denial()) {
            case GAP_TOO_LARGE -> "Ce donjon est trop élevé pour votre rang. Écart maximum : +"
                    + settings.maxRankGap() + ".";
            case MISSING_ESCORTS -> "Ce donjon demande encore " + decision.missingEscorts()
                    + " encadrant(s) de rang " + dungeon.minRank + " ou supérieur dans le groupe.";
            case LEGACY_HARD_LOCK, INVALID_RANK, NONE -> "Rang insuffisant pour entrer dans ce donjon. "
                    + "Rang recommandé : " + dungeon.minRank + ".";
        };
    }

    /**
     * The player is excluded. An escort needs a completed first join, a guild card, and a rank
     * that qualifies against the recommended one. Returns 0 if the recommended rank is null.
     */
    private static int countEligibleDungeonEscorts(class_3222 player, Dungeon dungeon,
            GuildRank recommendedRank, boolean useDungeonZone) {
        if (recommendedRank == null || player.method_5682() == null) return 0;
        int count = 0;
        double nearbyRadiusSquared = 16.0 * 16.0;
        for (class_3222 candidate : player.method_5682().method_3760().method_14571()) {
            if (candidate == player) continue;
            boolean present = useDungeonZone
                    ? dungeon.zoneDefined && isInsideDungeonZone(candidate, dungeon)
                    : candidate.method_37908() == player.method_37908()
                            && candidate.method_5858(player) <= nearbyRadiusSquared;
            if (!present) continue;
            RpProfile escortProfile = RpDataManager.get(candidate);
            GuildRank escortRank = GuildRank.fromString(escortProfile.getGuildRank());
            if (escortProfile.isFirstJoinCompleted()
                    && escortProfile.hasGuildCard()
                    && RankedContentAccessPolicy.qualifiesAsEscort(escortRank, recommendedRank)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Rounds up to whole seconds: 61,500 ms left gives 62. An expired entry is removed from the
     * in-memory data only.
     */
    private static int remainingCooldownSeconds(DungeonData data, UUID uuid, int dungeonId) {
        Map<String, Long> playerCooldowns = data.cooldowns.get(uuid.toString());
        if (playerCooldowns == null) return 0;
        long until = playerCooldowns.getOrDefault(String.valueOf(dungeonId), 0L);
        long remaining = until - System.currentTimeMillis();
        if (remaining <= 0) {
            playerCooldowns.remove(String.valueOf(dungeonId));
            return 0;
        }
        return (int) Math.ceil(remaining / 1000.0);
    }

    /**
     * Uses long arithmetic, so large minute counts do not overflow: 90 minutes is 5,400,000 ms.
     */
    private static void markCooldown(DungeonData data, UUID uuid, int dungeonId, int minutes) {
        if (minutes <= 0) return;
        data.cooldowns.computeIfAbsent(uuid.toString(), key -> new HashMap<>())
                .put(String.valueOf(dungeonId), System.currentTimeMillis() + minutes * 60_000L);
    }

    /**
     * Rounds up to whole minutes with a floor of 1: 62 s reads as 2 minutes, and 10 s as 1 minute.
     */
    private static String formatDuration(int seconds) {
        int minutes = Math.max(1, (int) Math.ceil(seconds / 60.0));
        return minutes + " minute(s)";
    }

    private static Dungeon find(DungeonData data, int id) {
        for (Dungeon dungeon : data.dungeons) {
            if (dungeon.id == id) return dungeon;
        }
        return null;
    }

    /**
     * Returns null when method_12829 rejects the id text or no world matches.
     */
    private static class_3218 getWorld(MinecraftServer server, String worldId) {
        class_2960 id = class_2960.method_12829(worldId);
        if (id == null) return null;
        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, id);
        return server.method_3847(key);
    }

    /**
     * Every public operation reads through this, and DungeonData.normalize runs on what is loaded.
     */
    private static DungeonData load(MinecraftServer server) {
        return SafeJsonStorage.load(getFile(server), GSON, DungeonData.class, DungeonData::new,
                DungeonData::normalize, "dungeons.json");
    }

    /**
     * Returns SafeJsonStorage's result, which clearPlayer relies on to roll back.
     */
    private static boolean save(MinecraftServer server, DungeonData data) {
        return SafeJsonStorage.save(getFile(server), GSON, data, "dungeons.json");
    }

    /**
     * Each server's dungeons live in a renrenix-rp folder resolved from method_27050 with
     * class_5218.field_24188.
     */
    private static Path getFile(MinecraftServer server) {
        // Stored under the server's save directory, in renrenix-rp/dungeons.json.
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("dungeons.json");
    }

    /**
     * Trims the name; a null or blank name becomes "Donjon Sans Nom", and longer names are cut to
     * 48 characters.
     */
    private static String cleanName(String name) {
        String clean = name == null ? "" : name.trim();
        if (clean.isBlank()) return "Donjon Sans Nom";
        return clean.length() <= 48 ? clean : clean.substring(0, 48);
    }

    /**
     * Same trimming as cleanName with a 64-character cut. A blank name uses "Preuve de Boss - "
     * plus the cleaned dungeon name.
     */
    private static String cleanProofName(String name, String dungeonName) {
        String fallback = "Preuve de Boss - " + cleanName(dungeonName);
        String clean = name == null ? "" : name.trim();
        if (clean.isBlank()) {
            clean = fallback;
        }
        return clean.length() <= 64 ? clean : clean.substring(0, 64);
    }

    /**
     * Case and surrounding spaces are ignored, and French or English aliases map to five values.
     * Anything unrecognised, including blank, becomes "renforts".
     */
    private static String normalizeBossAttackType(String attackType) {
        String clean = attackType == null ? "" : attackType.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "aucune", "none" -> "aucune";
            case "flamme", "flammes", "fire" -> "flammes";
            case "ombre", "ombres", "dark", "darkness" -> "ombre";
            case "projection", "push", "knockback" -> "projection";
            case "mixte", "mix", "chaos" -> "mixte";
            default -> "renforts";
        };
    }

    /**
     * The JSON root. cooldowns maps a player UUID string to a map from dungeon id string to the
     * epoch ms until which re-entry is refused.
     */
    private static class DungeonData {
        private List<Dungeon> dungeons = new ArrayList<>();
        private Map<String, Map<String, Long>> cooldowns = new HashMap<>();

        /**
         * Highest id plus one, or 1 when the list is empty.
         */
        private int nextId() {
            return dungeons.stream().mapToInt(dungeon -> dungeon.id).max().orElse(0) + 1;
        }

        /**
         * Gson can leave missing collections null, so both are replaced before each dungeon is
         * normalized.
         */
        private void normalize() {
            if (dungeons == null) dungeons = new ArrayList<>();
            if (cooldowns == null) cooldowns = new HashMap<>();
            for (Dungeon dungeon : dungeons) dungeon.normalize();
        }
    }

    /**
     * Persisted dungeon definition; the public fields are the JSON shape. Zone and room corners
     * hold block coordinates with min in the 1 fields and max in the 2 fields.
     */
    public static class Dungeon {
        public int id;
        public String name = "Donjon Sans Nom";
        public String world = "minecraft:overworld";
        public double x = 0.0;
        public double y = 64.0;
        public double z = 0.0;
        public String minRank = "G";
        public int minReputation = 0;
        /**
         * Null stays null through normalize and is passed as is to
         * RankedContentAccessPolicy.settings, whereas create sets 3.
         */
        public Integer maxRankGap = null;
        public int requiredEscorts = 0;
        public int cooldownMinutes = 0;
        public int resetCooldownSeconds = 30;
        public String rewardCoinType = "or";
        public int rewardCoinAmount = 0;
        public int reputationReward = 0;
        public String mobType = "minecraft:zombie";
        public String bossMob = "";
        public double bossHealth = 0.0;
        public String bossAttackType = "renforts";
        public int bossAttackPower = 2;
        public boolean bossProofEnabled = false;
        public String bossProofName = "Preuve de Boss";
        public int bossProofAmount = 0;
        public boolean rewardChestDefined = false;
        public String rewardChestWorld = "minecraft:overworld";
        public int rewardChestX = 0;
        public int rewardChestY = 64;
        public int rewardChestZ = 0;
        public boolean zoneDefined = false;
        public String zoneWorld = "minecraft:overworld";
        public double zoneX1 = 0.0;
        public double zoneY1 = 64.0;
        public double zoneZ1 = 0.0;
        public double zoneX2 = 0.0;
        public double zoneY2 = 64.0;
        public double zoneZ2 = 0.0;
        public boolean mobSpawnDefined = false;
        public String mobSpawnWorld = "minecraft:overworld";
        public double mobSpawnX = 0.0;
        public double mobSpawnY = 64.0;
        public double mobSpawnZ = 0.0;
        public boolean bossSpawnDefined = false;
        public String bossSpawnWorld = "minecraft:overworld";
        public double bossSpawnX = 0.0;
        public double bossSpawnY = 64.0;
        public double bossSpawnZ = 0.0;
        public List<Wave> waves = new ArrayList<>();
        public String createdAt = "";

        /**
         * Applies the same clamps as the setters. Blank secondary worlds (zone, spawns, chest)
         * take the entrance world.
         */
        public void normalize() {
            name = cleanName(name);
            if (world == null || world.isBlank()) world = "minecraft:overworld";
            minRank = GuildRank.normalize(minRank);
            minReputation = Math.max(-100, Math.min(100, minReputation));
            if (maxRankGap != null) maxRankGap = RankedContentAccessPolicy.normalizeGap(maxRankGap);
            requiredEscorts = RankedContentAccessPolicy.normalizeEscortCount(requiredEscorts);
            cooldownMinutes = Math.max(0, cooldownMinutes);
            resetCooldownSeconds = Math.max(0, Math.min(3600, resetCooldownSeconds));
            rewardCoinType = MoneyManager.normalizeCoinType(rewardCoinType);
            rewardCoinAmount = Math.max(0, rewardCoinAmount);
            reputationReward = Math.max(-100, Math.min(100, reputationReward));
            if (bossMob == null) bossMob = "";
            bossAttackType = normalizeBossAttackType(bossAttackType);
            bossAttackPower = Math.max(1, Math.min(10, bossAttackPower));
            bossHealth = Math.max(0.0, Math.min(10_000.0, bossHealth));
            bossProofAmount = Math.max(0, Math.min(64, bossProofAmount));
            bossProofEnabled = bossProofEnabled && bossProofAmount > 0;
            bossProofName = cleanProofName(bossProofName, name);
            if (mobType == null || mobType.isBlank()) mobType = "minecraft:zombie";
            else mobType = MobZoneManager.normalizeMob(mobType);
            if (zoneWorld == null || zoneWorld.isBlank()) zoneWorld = world;
            if (mobSpawnWorld == null || mobSpawnWorld.isBlank()) mobSpawnWorld = world;
            if (bossSpawnWorld == null || bossSpawnWorld.isBlank()) bossSpawnWorld = world;
            if (rewardChestWorld == null || rewardChestWorld.isBlank()) rewardChestWorld = world;
            normalizeWaves();
            if (createdAt == null) createdAt = "";
        }

        /**
         * One-line summary of access, cooldowns, mob, boss and attack.
         */
        public String format() {
            return "#" + id + " " + name
                    + " - Rang recommandé " + minRank
                    + " - Réputation " + minReputation
                    + accessEscortText()
                    + " - Cooldown " + cooldownMinutes + "m"
                    + " - Reset " + resetCooldownSeconds + "s"
                    + " - Mob " + displayMob(mobType)
                    + " - Boss " + displayBoss()
                    + " - Attaque " + bossAttackText();
        }

        /**
         * Shows the historical strict access when the policy reports no configuration; otherwise
         * the gap, plus the escort count when it is positive.
         */
        public String accessEscortText() {
            RankedContentAccessPolicy.Settings settings = RankedContentAccessPolicy.settings(
                    maxRankGap, requiredEscorts);
            if (!settings.configured()) return " - Accès historique strict";
            return " - Écart +" + settings.maxRankGap()
                    + (settings.requiredEscorts() <= 0 ? "" : " - Encadrants " + settings.requiredEscorts());
        }

        public String entranceText() {
            return displayWorld(world) + " " + formatPos(x, y, z);
        }

        public String rewardText() {
            return "Réputation " + signed(reputationReward) + ", " + MoneyManager.describeCoins(rewardCoinAmount, rewardCoinType);
        }

        public String rewardChestText() {
            if (!rewardChestDefined) return "Aucun";
            return displayWorld(rewardChestWorld) + " " + formatPos(rewardChestX, rewardChestY, rewardChestZ);
        }

        public String zoneText() {
            if (!zoneDefined) return "Non définie";
            return displayWorld(zoneWorld) + " " + formatPos(zoneX1, zoneY1, zoneZ1)
                    + " -> " + formatPos(zoneX2, zoneY2, zoneZ2);
        }

        public String mobSpawnText() {
            if (!mobSpawnDefined) return "Non défini";
            return displayWorld(mobSpawnWorld) + " " + formatPos(mobSpawnX, mobSpawnY, mobSpawnZ);
        }

        public String bossSpawnText() {
            if (!bossSpawnDefined) return "Non défini";
            return displayWorld(bossSpawnWorld) + " " + formatPos(bossSpawnX, bossSpawnY, bossSpawnZ);
        }

        public String bossHealthText() {
            if (bossHealth <= 0.0) return "Vie vanilla";
            return String.format(Locale.ROOT, "%.0f PV", bossHealth);
        }

        public String bossProofText() {
            if (!bossProofEnabled || bossProofAmount <= 0) return "Non définie";
            return bossProofAmount + "x " + bossProofName;
        }

        public String bossAttackText() {
            return normalizeBossAttackType(bossAttackType) + " puissance " + Math.max(1, Math.min(10, bossAttackPower));
        }

        /**
         * Adds 1 to the max corner so the box covers whole blocks; it is used for entity searches.
         */
        public class_238 zoneBox() {
            return new class_238(zoneX1, zoneY1, zoneZ1, zoneX2 + 1.0, zoneY2 + 1.0, zoneZ2 + 1.0);
        }

        public String mobText() {
            return displayMob(mobType);
        }

        public String wavesText() {
            if (waves == null || waves.isEmpty()) return "Aucune vague définie";
            StringBuilder builder = new StringBuilder();
            for (Wave wave : waves) {
                if (builder.length() > 0) builder.append(" | ");
                builder.append("Vague ").append(wave.number)
                        .append(" : ").append(wave.amount)
                        .append(" ").append(displayMob(wave.mob))
                        .append(" - Salle ").append(wave.roomText())
                        .append(" - Spawn ").append(wave.spawnText())
                        .append(" - Départ ").append(wave.delaySeconds).append("s");
            }
            return builder.toString();
        }

        /**
         * Highest wave number plus one, or 1 when no waves exist.
         */
        private int nextWaveNumber() {
            return waves.stream().mapToInt(wave -> wave.number).max().orElse(0) + 1;
        }

        private Wave findWave(int number) {
            for (Wave wave : waves) {
                if (wave.number == number) return wave;
            }
            return null;
        }

        /**
         * Sorting by number keeps DungeonRun.waveIndex aligned with the wave order players go
         * through.
         */
        private void normalizeWaves() {
            if (waves == null) waves = new ArrayList<>();
            for (Wave wave : waves) wave.normalize();
            waves.sort(Comparator.comparingInt(wave -> wave.number));
        }

        private String displayBoss() {
            if (bossMob == null || bossMob.isBlank()) return "Aucun";
            return displayMob(bossMob);
        }

        /**
         * Drops the namespace and turns underscores into spaces: "minecraft:cave_spider" becomes
         * "cave spider".
         */
        private String displayMob(String mob) {
            if (mob == null || mob.isBlank()) return "Aucun";
            String name = mob.contains(":") ? mob.substring(mob.indexOf(':') + 1) : mob;
            return name.replace('_', ' ');
        }
    }

    /**
     * One wave of a run. Room and spawn are optional; without a room the wave starts for everyone
     * inside, and without a spawn it uses the dungeon's mob spawn.
     */
    public static class Wave {
        public int number = 1;
        public String mob = "minecraft:zombie";
        public int amount = 10;
        public int delaySeconds = 0;
        public boolean roomDefined = false;
        public String roomWorld = "minecraft:overworld";
        public double roomX1 = 0.0;
        public double roomY1 = 64.0;
        public double roomZ1 = 0.0;
        public double roomX2 = 0.0;
        public double roomY2 = 64.0;
        public double roomZ2 = 0.0;
        public boolean spawnDefined = false;
        public String spawnWorld = "minecraft:overworld";
        public double spawnX = 0.0;
        public double spawnY = 64.0;
        public double spawnZ = 0.0;

        /**
         * Clamps the counts and re-sorts the room corners, so hand-edited files still have min in
         * the 1 fields and max in the 2 fields.
         */
        private void normalize() {
            number = Math.max(1, number);
            mob = MobZoneManager.normalizeMob(mob);
            amount = Math.max(1, Math.min(200, amount));
            delaySeconds = Math.max(0, Math.min(300, delaySeconds));
            if (roomWorld == null || roomWorld.isBlank()) roomWorld = "minecraft:overworld";
            if (spawnWorld == null || spawnWorld.isBlank()) spawnWorld = "minecraft:overworld";
            double minX = Math.min(roomX1, roomX2);
            double minY = Math.min(roomY1, roomY2);
            double minZ = Math.min(roomZ1, roomZ2);
            double maxX = Math.max(roomX1, roomX2);
            double maxY = Math.max(roomY1, roomY2);
            double maxZ = Math.max(roomZ1, roomZ2);
            roomX1 = minX; roomY1 = minY; roomZ1 = minZ;
            roomX2 = maxX; roomY2 = maxY; roomZ2 = maxZ;
        }

        public String roomText() {
            if (!roomDefined) return "Donjon";
            return displayWorld(roomWorld) + " " + formatPos(roomX1, roomY1, roomZ1)
                    + " -> " + formatPos(roomX2, roomY2, roomZ2);
        }

        public String spawnText() {
            if (!spawnDefined) return "Global";
            return displayWorld(spawnWorld) + " " + formatPos(spawnX, spawnY, spawnZ);
        }
    }

    /**
     * Live state of one run, dropped by resetRun. Participants who abandon move to
     * abandonedPlayers and keep being refused until the run ends.
     */
    private static class DungeonRun {
        private boolean started = false;
        private final Set<UUID> participants = new HashSet<>();
        private final Set<UUID> abandonedPlayers = new HashSet<>();
        /**
         * exitAbandonAt holds each missing participant's abandon deadline in epoch ms, and
         * exitLastSecond the last whole second announced.
         */
        private final Map<UUID, Long> exitAbandonAt = new HashMap<>();
        private final Map<UUID, Integer> exitLastSecond = new HashMap<>();
        /**
         * Index into the sorted wave list; equal to its size once every wave is done.
         */
        private int waveIndex = 0;
        private boolean waveSpawned = false;
        private int waveTotal = 0;
        /**
         * 0 means no countdown is running; otherwise it holds the number of the wave whose
         * countdown started, with its end time in waveReadyAt.
         */
        private int pendingWaveNumber = 0;
        private long waveReadyAt = 0L;
        private final Set<UUID> activeMobs = new HashSet<>();
        private boolean bossSpawned = false;
        private UUID bossUuid = null;
    }

    /**
     * A gathering group: readyAt is the start time in epoch ms, and participants are everyone seen
     * inside since the countdown began.
     */
    private static class DungeonPreparation {
        private final long readyAt;
        private final Set<UUID> participants = new HashSet<>();
        /**
         * Starts at -1 so the first tick always differs from the computed second and is evaluated
         * for an announcement.
         */
        private int lastRemainingSecond = -1;

        private DungeonPreparation(long readyAt) {
            this.readyAt = readyAt;
        }
    }

    private static class Preview {
        private int dungeonId = 0;
        private long expiresAt = 0L;
    }

    /**
     * Outcome of enter or leave. An error carries only a message, with a null dungeon.
     */
    public static class EnterResult {
        public final boolean success;
        public final String message;
        public final Dungeon dungeon;

        private EnterResult(boolean success, String message, Dungeon dungeon) {
            this.success = success;
            this.message = message;
            this.dungeon = dungeon;
        }

        private static EnterResult success(Dungeon dungeon) {
            return new EnterResult(true, "Entrée dans le donjon : " + dungeon.name + ".", dungeon);
        }

        private static EnterResult success(String message, Dungeon dungeon) {
            return new EnterResult(true, message, dungeon);
        }

        private static EnterResult error(String message) {
            return new EnterResult(false, message, null);
        }
    }

    /**
     * The three vanilla dimensions get short labels, other ids are shown raw, and null or blank
     * reads "Inconnu".
     */
    private static String displayWorld(String world) {
        if ("minecraft:overworld".equals(world)) return "Overworld";
        if ("minecraft:the_nether".equals(world)) return "Nether";
        if ("minecraft:the_end".equals(world)) return "End";
        return world == null || world.isBlank() ? "Inconnu" : world;
    }

    /**
     * Positive values get a plus sign: 5 → "+5", 0 → "0", -3 → "-3".
     */
    private static String signed(int value) {
        return value > 0 ? "+" + value : String.valueOf(value);
    }

    /**
     * Locale.ROOT keeps the decimal point as a dot regardless of the server locale.
     */
    private static String formatPos(double x, double y, double z) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", x, y, z);
    }
}
