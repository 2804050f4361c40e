// Stand-in for the game (Yarn: server.world.ServerWorld), written from the mod's callers.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** A server world: the players in it, its saved states (under the world's folder) and its tick. */
public class class_3218 extends class_1937 implements class_5425 {
    private final net.minecraft.server.MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();
    private final class_3215 chunkManager;
    private final class_26 persistentStateManager;

    /**
     * A world of the server under the key (e.g. class_1937.field_25179, the overworld); its data lives under the server's
     * save folder, and its time of day is the one the server saved with the world (level.dat), if any.
     */
    public class_3218(net.minecraft.server.MinecraftServer server, class_5321<class_1937> key) {
        super(key, false);
        this.server = server;
        Path dir = class_2874.method_12488(key, server.method_27050(class_5218.field_24188));
        this.persistentStateManager = new class_26(dir.resolve("data").toFile());
        this.chunkManager = new class_3215(this);
        java.io.File levelData = server.method_27050(class_5218.field_24188).resolve("level.dat").toFile();
        try {
            if (levelData.exists()) this.timeOfDay = class_2507.method_30613(levelData).method_10562("Data").method_10537("DayTime");
        } catch (java.io.IOException e) {
            System.err.println("Failed to read the world's time: " + e);
        }
    }

    @Override public net.minecraft.server.MinecraftServer method_8503() { return server; } // getServer

    @Override public class_3218 method_8410() { return this; } // toServerWorld

    public class_3215 method_14178() { return chunkManager; } // getChunkManager

    public class_26 method_17983() { return persistentStateManager; } // getPersistentStateManager

    // ---- players and entities

    @Override public List<class_3222> method_18456() { return players; } // getPlayers

    public List<class_3222> method_18766(Predicate<? super class_3222> predicate) { // getPlayers
        List<class_3222> list = new ArrayList<>();
        for (class_3222 player : players) if (predicate.test(player)) list.add(player);
        return list;
    }

    /** Puts a player into this world (joining or changing worlds); the chunk it stands in loads. */
    public void method_18213(class_3222 player) { // onPlayerConnected
        method_8500(player.method_24515());
        players.add(player);
        method_8649(player);
    }

    /** Fabric's server chunk load event fires, as Fabric's hook into the game makes it. */
    @Override void onChunkLoaded(class_2818 chunk) {
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, chunk);
    }

    /** Fabric's entity load event fires, as Fabric's hook into the game makes it. */
    @Override void onEntityAdded(class_1297 entity) {
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
    }

    /** Fabric's entity unload event fires, as Fabric's hook into the game makes it. */
    @Override void onEntityRemoved(class_1297 entity) {
        boolean present = entitiesById.get(entity.method_5628()) == entity;
        super.onEntityRemoved(entity);
        if (entity instanceof class_3222 player) players.remove(player);
        if (present) net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
    }

    public class_1297 method_14190(UUID uuid) { return entitiesByUuid.get(uuid); } // getEntity

    public Iterable<class_1297> method_27909() { return new ArrayList<>(entitiesById.values()); } // iterateEntities

    public <T extends class_1297> List<? extends T> method_18198(class_5575<class_1297, T> filter, Predicate<? super T> predicate) { // getEntitiesByType
        List<T> list = new ArrayList<>();
        for (class_1297 entity : new ArrayList<>(entitiesById.values())) {
            T cast = filter.method_31796(entity);
            if (cast != null && predicate.test(cast)) list.add(cast);
        }
        return list;
    }

    // ---- time and weather

    /** One server tick: time moves on, then every entity (players included) ticks once. */
    public void method_18765(BooleanSupplier shouldKeepTicking) { // tick
        time++;
        if (method_8450().method_8355(class_1928.field_19396)) timeOfDay++;
        for (class_1297 entity : new ArrayList<>(entitiesById.values())) {
            if (entity.method_31481() || entity.method_5765()) continue;
            method_18472(this::method_18762, entity);
        }
    }

    public void method_18762(class_1297 entity) { // tickEntity
        entity.method_22862();
        entity.field_6012++;
        entity.method_5773();
        for (class_1297 passenger : entity.method_5685()) method_18763(entity, passenger);
    }

    private void method_18763(class_1297 vehicle, class_1297 passenger) { // tickPassenger
        if (passenger.method_31481() || passenger.method_5854() != vehicle) return;
        passenger.method_22862();
        passenger.field_6012++;
        passenger.method_5773();
        passenger.method_5814(vehicle.method_23317(), vehicle.method_23318() + vehicle.method_5621(), vehicle.method_23321());
        for (class_1297 p : passenger.method_5685()) method_18763(passenger, p);
    }

    /** A block changed: the chunk manager sends it to the players. */
    @Override public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) { chunkManager.method_14128(pos); } // updateListeners

    public void method_27910(int clearDuration, int rainDuration, boolean raining, boolean thundering) { // setWeather
        this.raining = raining;
        this.thundering = thundering;
    }

    public void method_8448() {} // updateSleepingPlayers

    // ---- particles: nothing is shown

    public <T extends class_2394> int method_14199(T particle, double x, double y, double z, int count, double deltaX, double deltaY, double deltaZ, double speed) { return 0; } // spawnParticles

    public <T extends class_2394> boolean method_14166(class_3222 viewer, T particle, boolean force, double x, double y, double z, int count, double deltaX, double deltaY, double deltaZ, double speed) { return false; } // spawnParticles

    @Override public String toString() { return "ServerLevel[" + method_27983().method_29177() + "]"; }
}
