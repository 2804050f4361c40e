// Stand-in for the game (Yarn: world.World), written from the mod's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * A world held in plain maps: block states and block entities by packed position (unset = air),
 * entities by id and UUID, time, weather. Nothing is generated; sound and particles do nothing.
 */
public abstract class class_1937 implements class_1936, AutoCloseable {
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, new class_2960("overworld")); // OVERWORLD
    public static final class_5321<class_1937> field_25180 = class_5321.method_29179(class_7924.field_41223, new class_2960("the_nether")); // NETHER
    public static final class_5321<class_1937> field_25181 = class_5321.method_29179(class_7924.field_41223, new class_2960("the_end")); // END
    public final boolean field_9236; // isClient
    public final class_5819 field_9229 = class_5819.method_43047(); // random
    private final class_5321<class_1937> registryKey;
    private final Map<Long, class_2680> blockStates = new HashMap<>();
    private final Map<Long, class_2586> blockEntities = new HashMap<>();
    protected final Map<Integer, class_1297> entitiesById = new LinkedHashMap<>();
    protected final Map<UUID, class_1297> entitiesByUuid = new HashMap<>();
    private final class_2784 worldBorder = new class_2784();
    private final Map<Long, class_2818> chunks = new HashMap<>();
    protected long time;
    protected long timeOfDay;
    protected boolean raining;
    protected boolean thundering;
    private class_2338 spawnPos = new class_2338(0, 64, 0);
    private class_8109 damageSources;

    protected class_1937(class_5321<class_1937> registryKey, boolean isClient) {
        this.registryKey = registryKey;
        this.field_9236 = isClient;
    }

    public class_5321<class_1937> method_27983() { return registryKey; } // getRegistryKey

    /**
     * Height 384 and bottom -64 hold for every dimension here; the game reads both from the
     * dimension type.
     */
    @Override public int method_31605() { return 384; } // getHeight

    @Override public int method_31607() { return -64; } // getBottomY

    @Override public boolean method_8608() { return field_9236; } // isClient

    public boolean method_24794(class_2338 pos) { // isInBuildLimit
        return !method_31606(pos) && Math.abs(pos.method_10263()) < 30000000 && Math.abs(pos.method_10260()) < 30000000;
    }

    // ---- blocks

    /** The chunk holding pos loads on first access, as the game loads it. */
    @Override public class_2680 method_8320(class_2338 pos) { // getBlockState
        // Above or below the height limit the game gives void air; here such positions give plain
        // air.
        method_8500(pos);
        class_2680 state = blockStates.get(pos.method_10063());
        return state != null ? state : class_2246.field_10124.method_9564();
    }

    @Override public class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); } // getFluidState

    @Override public class_2586 method_8321(class_2338 pos) { return blockEntities.get(pos.method_10063()); } // getBlockEntity

    /**
     * An older block entity at that position is overwritten without being marked removed, unlike
     * in the game's chunk.
     */
    public void method_8438(class_2586 blockEntity) { // addBlockEntity
        blockEntity.method_31662(this);
        blockEntity.method_10996();
        blockEntities.put(blockEntity.method_11016().method_10063(), blockEntity);
    }

    public void method_8544(class_2338 pos) { // removeBlockEntity
        class_2586 removed = blockEntities.remove(pos.method_10063());
        if (removed != null) removed.method_11012();
    }

    public boolean method_8501(class_2338 pos, class_2680 state) { return method_8652(pos, state, 3); } // setBlockState

    @Override public boolean method_8652(class_2338 pos, class_2680 state, int flags) { // setBlockState
        if (!method_24794(pos)) return false;
        method_8500(pos);
        pos = pos.method_10062();
        class_2680 old = method_8320(pos);
        if (old == state) return false;
        if (state.method_26215()) blockStates.remove(pos.method_10063());
        else blockStates.put(pos.method_10063(), state);
        old.method_26204().method_9536(old, this, pos, state, (flags & 64) != 0);
        if (old.method_26204() != state.method_26204() && blockEntities.containsKey(pos.method_10063())) method_8544(pos);
        if (state.method_26204() instanceof class_2343 provider && method_8321(pos) == null) {
            class_2586 created = provider.method_10123(pos, state);
            if (created != null) method_8438(created);
        } else if (method_8321(pos) != null) {
            method_8321(pos).method_31664(state);
        }
        state.method_26204().method_9615(state, this, pos, old, (flags & 64) != 0);
        // Only flag 2 is read. Unlike the game, flag 1 brings no neighbour updates, and no shape
        // or light updates follow.
        if ((flags & 2) != 0) method_8413(pos, old, state, flags);
        return true;
    }

    @Override public boolean method_8650(class_2338 pos, boolean move) { // removeBlock
        class_3610 fluid = method_8316(pos);
        // With a fluid present, the game places the fluid's block state. Here the current state
        // stays, so nothing changes and false is returned.
        return method_8652(pos, fluid.method_15769() ? class_2246.field_10124.method_9564() : method_8320(pos), 3 | (move ? 64 : 0));
    }

    @Override public boolean method_8651(class_2338 pos, boolean drop, class_1297 breakingEntity) { // breakBlock
        class_2680 state = method_8320(pos);
        if (state.method_26215()) return false;
        // Unlike the game, nothing drops whatever drop says, and no break effects or game event
        // are sent. The block becomes air even where a fluid should remain.
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    @Override public boolean method_16358(class_2338 pos, Predicate<class_2680> predicate) { return predicate.test(method_8320(pos)); } // testBlockState

    @Override public int method_8624(class_2902.class_2903 heightmap, int x, int z) { // getTopY
        for (int y = method_31600() - 1; y >= method_31607(); y--) {
            if (heightmap.blocks(method_8320(new class_2338(x, y, z)))) return y + 1;
        }
        return method_31607();
    }

    /** The chunk, loaded (made, then onChunkLoaded) when first reached. */
    public class_2818 method_8497(int chunkX, int chunkZ) { // getChunk
        long key = class_1923.method_8331(chunkX, chunkZ);
        class_2818 chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new class_2818(this, new class_1923(chunkX, chunkZ));
            chunks.put(key, chunk);
            onChunkLoaded(chunk);
        }
        return chunk;
    }

    /** Called when a chunk is loaded. */
    void onChunkLoaded(class_2818 chunk) {}

    /** Every set block of a chunk's column. */
    void forEachBlockIn(class_1923 chunk, java.util.function.BiConsumer<class_2338, class_2680> consumer) {
        for (Map.Entry<Long, class_2680> e : new ArrayList<>(blockStates.entrySet())) {
            class_2338 pos = class_2338.method_10092(e.getKey());
            if (pos.method_10263() >> 4 == chunk.field_9181 && pos.method_10260() >> 4 == chunk.field_9180) consumer.accept(pos, e.getValue());
        }
    }

    public class_2818 method_8500(class_2338 pos) { return method_8497(pos.method_10263() >> 4, pos.method_10260() >> 4); } // getWorldChunk

    /** Every chunk counts as loaded (full). */
    @Override public class_2791 method_8402(int chunkX, int chunkZ, class_2806 leastStatus, boolean create) { return method_8497(chunkX, chunkZ); } // getChunk

    @Override public class_2784 method_8621() { return worldBorder; } // getWorldBorder

    public boolean method_8505(class_1657 player, class_2338 pos) { return worldBorder.method_11952(pos); } // canPlayerModifyAt

    /**
     * Scheduled ticks are dropped; the game queues them.
     */
    @Override public void method_39279(class_2338 pos, class_2248 block, int delay) {} // scheduleBlockTick

    public void method_8517(int entityId, class_2338 pos, int progress) {} // setBlockBreakingInfo

    // ---- entities

    @Override public boolean method_8649(class_1297 entity) { // spawnEntity
        if (entity.method_31481() || entitiesByUuid.containsKey(entity.method_5667())) return false;
        entity.setWorld(this);
        entitiesById.put(entity.method_5628(), entity);
        entitiesByUuid.put(entity.method_5667(), entity);
        onEntityAdded(entity);
        return true;
    }

    /** Called when an entity enters the world. */
    void onEntityAdded(class_1297 entity) {}

    /** Called by an entity when it is removed from the world. */
    void onEntityRemoved(class_1297 entity) {
        entitiesById.remove(entity.method_5628(), entity);
        entitiesByUuid.remove(entity.method_5667(), entity);
    }

    public class_1297 method_8469(int id) { return entitiesById.get(id); } // getEntityById

    @Override public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) { // getOtherEntities
        List<class_1297> list = new ArrayList<>();
        for (class_1297 entity : new ArrayList<>(entitiesById.values())) {
            if (entity != except && entity.method_5829().method_994(box) && (predicate == null || predicate.test(entity))) list.add(entity);
        }
        return list;
    }

    @Override public <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate) { // getEntitiesByType
        List<T> list = new ArrayList<>();
        for (class_1297 entity : new ArrayList<>(entitiesById.values())) {
            T cast = filter.method_31796(entity);
            if (cast != null && entity.method_5829().method_994(box) && (predicate == null || predicate.test(cast))) list.add(cast);
        }
        return list;
    }

    /** Runs one entity's tick (and its age). */
    public void method_18472(java.util.function.Consumer<class_1297> tickConsumer, class_1297 entity) { // tickEntity
        tickConsumer.accept(entity);
    }

    // ---- time, weather, difficulty

    @Override public long method_8510() { return time; } // getTime

    public long method_8532() { return timeOfDay; } // getTimeOfDay

    public void method_29199(long timeOfDay) { this.timeOfDay = timeOfDay; } // setTimeOfDay

    public boolean method_8419() { return raining; } // isRaining

    public boolean method_8546() { return thundering; } // isThundering

    /**
     * The game calls it day while ambient darkness is under 4, so weather counts there. Here only
     * the time of day does: 12999 is day and 13000 is night.
     */
    public boolean method_8530() { return timeOfDay % 24000L < 13000L; } // isDay

    /**
     * Both gradients jump between 0 and 1 and ignore tickDelta, where the game fades them over
     * ticks.
     */
    public float method_8430(float tickDelta) { return raining ? 1.0F : 0.0F; } // getRainGradient

    public float method_8478(float tickDelta) { return thundering ? 1.0F : 0.0F; } // getThunderGradient

    /** The sun's angle as a fraction of a turn (0 at noon), as the overworld computes it. */
    public float method_30274(float tickDelta) { // getSkyAngle
        double t = (double) timeOfDay / 24000.0D - 0.25D;
        double d = t - Math.floor(t);
        double e = 0.5D - Math.cos(d * Math.PI) / 2.0D;
        return (float) (d * 2.0D + e) / 3.0F;
    }

    public float method_8442(float tickDelta) { return method_30274(tickDelta) * ((float) Math.PI * 2.0F); } // getSkyAngleRadians

    @Override public int method_8594() { // getAmbientDarkness
        double rain = 1.0D - method_8430(1.0F) * 5.0F / 16.0D;
        double thunder = 1.0D - method_8478(1.0F) * 5.0F / 16.0D;
        double sun = 0.5D + 2.0D * class_3532.method_15350(Math.cos(method_30274(1.0F) * Math.PI * 2.0D), -0.25D, 0.25D);
        return (int) ((1.0D - sun * rain * thunder) * 11.0D);
    }

    public class_2338 method_43126() { return spawnPos; } // getSpawnPos

    public void method_8554(class_2338 pos, float angle) { this.spawnPos = pos.method_10062(); } // setSpawnPos

    @Override public class_1267 method_8407() { return method_8503() != null ? method_8503().difficulty() : class_1267.field_5802; } // getDifficulty

    /**
     * Inhabited time is fixed at 0 and moon size at 1, where the game uses the chunk's inhabited
     * time and the moon phase.
     */
    @Override public class_1266 method_8404(class_2338 pos) { return new class_1266(method_8407(), timeOfDay, 0L, 1.0F); } // getLocalDifficulty

    /**
     * With no server, each call builds fresh defaults, so a rule set on the result is lost.
     */
    public class_1928 method_8450() { return method_8503() != null ? method_8503().method_3767() : new class_1928(); } // getGameRules

    public class_8109 method_48963() { // getDamageSources
        if (damageSources == null) damageSources = new class_8109(method_30349());
        return damageSources;
    }

    @Override public class_5455 method_30349() { return method_8503() != null ? method_8503().method_30611() : null; } // getRegistryManager

    @Override public class_7699 method_45162() { return null; } // getEnabledFeatures

    @Override public class_6880<class_1959> method_23753(class_2338 pos) { return method_8500(pos).method_16359(pos.method_10263() >> 2, pos.method_10264() >> 2, pos.method_10260() >> 2); } // getBiome

    // ---- sound, particles, events: nothing is simulated

    @Override public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {} // playSound

    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {} // playSound

    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch, boolean useDistance) {} // playSound

    public void method_43129(class_1657 except, class_1297 entity, class_3414 sound, class_3419 category, float volume, float pitch) {} // playSoundFromEntity

    @Override public void method_8406(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {} // addParticle

    @Override public void method_8444(class_1657 player, int eventId, class_2338 pos, int data) {} // syncWorldEvent

    @Override public void method_32888(class_5712 event, class_243 emitterPos, class_5712.class_7397 emitter) {} // emitGameEvent

    public void method_8421(class_1297 entity, byte status) {} // sendEntityStatus

    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {} // updateListeners

    public void method_8525() {} // disconnect

    @Override public void close() {}
}
