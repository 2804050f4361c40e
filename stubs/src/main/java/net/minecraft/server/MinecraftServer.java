// Stand-in for the game (Yarn: server.MinecraftServer), written from the mod's callers.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.minecraft.*;

/**
 * The server: its run folder (the world is saved under run/world), worlds (the overworld is made
 * at construction), players, game rules, scoreboard, command manager and tick counter. Tasks given
 * to execute/submit run on the server thread (the thread that made the server) at the next tick
 * or runTasks(). Text sent to the server is printed to standard output.
 */
public class MinecraftServer implements class_2165, Executor, AutoCloseable {
    private final Path runDirectory;
    private final Path worldDirectory;
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager;
    private final class_1928 gameRules = new class_1928();
    private final class_2995 scoreboard = new class_2995(this);
    private final class_2170 commandManager;
    private final class_3312 userCache = new class_3312();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_5455.class_6890 registryManager;
    private final class_7157 commandRegistryAccess;
    private Thread serverThread;
    private volatile boolean running = true;
    private int ticks;
    private class_1267 difficulty = class_1267.field_5802;
    private class_1934 defaultGameMode = class_1934.field_9215;
    private boolean pvpEnabled = true;
    private final boolean dedicated;

    /**
     * A server (not dedicated, as in single player) with its files under the run folder, the shared
     * registries and an overworld. Its thread is the calling thread.
     */
    public MinecraftServer(Path runDirectory) {
        this(runDirectory, false, class_5455.field_40585);
    }

    public MinecraftServer(Path runDirectory, boolean dedicated, class_5455.class_6890 registryManager) {
        this.runDirectory = runDirectory;
        this.worldDirectory = runDirectory.resolve("world");
        this.dedicated = dedicated;
        this.registryManager = registryManager;
        this.commandRegistryAccess = new class_7157() {
            @Override public <T> class_7225.class_7226<T> method_41699(class_5321<? extends class_2378<T>> registryRef) {
                return registryManager.<T>method_30530(registryRef).method_46771();
            }
        };
        this.serverThread = Thread.currentThread();
        this.playerManager = new class_3324(this, 20);
        this.commandManager = new class_2170(dedicated ? class_2170.class_5364.field_25420 : class_2170.class_5364.field_25421, commandRegistryAccess);
        class_2378<class_1959> biomes = registryManager.method_30530(class_7924.field_41236);
        if (!biomes.method_10250(class_1972.field_9451.method_29177())) class_2378.method_39197(biomes, class_1972.field_9451, class_1959.plains());
        loadDamageTypes(registryManager.method_30530(class_7924.field_42534));
        loadEntityTypeTags(registryManager.method_30530(class_7924.field_41266));
        method_3786(class_1937.field_25179);
    }

    /** Reads data/NAMESPACE/damage_type/PATH.json of every classpath root (the game's and the mod's data) into the registry. */
    private static void loadDamageTypes(class_2378<class_8110> registry) {
        readData("damage_type", (id, json) -> class_2378.method_39197(registry, class_5321.method_29179(class_7924.field_42534, id),
            new class_8110(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat())));
    }

    /**
     * Puts the entity types that data/NAMESPACE/tags/entity_types/PATH.json lists ("values") into the tag NAMESPACE:PATH;
     * a type the stand-in does not register is passed over.
     */
    private static void loadEntityTypeTags(class_2378<class_1299<?>> registry) {
        readData("tags/entity_types", (id, json) -> {
            class_6862<class_1299<?>> tag = class_6862.method_40092(class_7924.field_41266, id);
            for (com.google.gson.JsonElement value : json.getAsJsonArray("values")) {
                registry.method_40264(class_5321.method_29179(class_7924.field_41266, new class_2960(value.getAsString()))).ifPresent(type -> type.addTag(tag));
            }
        });
    }

    /** Hands each data/NAMESPACE/FOLDER/PATH.json of every classpath root to the reader, with its id NAMESPACE:PATH. */
    private static void readData(String folder, java.util.function.BiConsumer<class_2960, com.google.gson.JsonObject> reader) {
        try {
            java.util.Enumeration<java.net.URL> roots = MinecraftServer.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                java.net.URI uri = roots.nextElement().toURI();
                if ("jar".equals(uri.getScheme())) {
                    try { java.nio.file.FileSystems.newFileSystem(uri, Map.of()); } catch (java.nio.file.FileSystemAlreadyExistsException open) { }
                }
                try (java.util.stream.Stream<Path> namespaces = java.nio.file.Files.list(Path.of(uri))) {
                    for (Path namespace : namespaces.toList()) {
                        Path files = namespace.resolve(folder);
                        if (!java.nio.file.Files.isDirectory(files)) continue;
                        try (java.util.stream.Stream<Path> list = java.nio.file.Files.list(files)) {
                            for (Path file : list.filter(f -> f.toString().endsWith(".json")).toList()) {
                                String name = file.getFileName().toString();
                                reader.accept(new class_2960(namespace.getFileName().toString().replace("/", ""), name.substring(0, name.length() - 5)),
                                    com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(file)).getAsJsonObject());
                            }
                        }
                    }
                }
            }
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Unreadable data: " + folder, e);
        }
    }

    /** The registries commands read (what the game hands to command registration). */
    public class_7157 commandRegistryAccess() { return commandRegistryAccess; }

    /** Adds a world (the overworld is made by the constructor). */
    public class_3218 method_3786(class_5321<class_1937> key) {
        return worlds.computeIfAbsent(key, k -> new class_3218(this, k));
    }

    public Path method_3831() { return runDirectory; } // getRunDirectory

    public Path method_27050(class_5218 worldSavePath) { return worldDirectory.resolve(worldSavePath.method_27423()).normalize(); } // getSavePath

    // ---- worlds and players

    public class_3218 method_30002() { return worlds.get(class_1937.field_25179); } // getOverworld

    public class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); } // getWorld

    public Iterable<class_3218> method_3738() { return worlds.values(); } // getWorlds

    public java.util.Set<class_5321<class_1937>> method_29435() { return worlds.keySet(); } // getWorldRegistryKeys

    public class_3324 method_3760() { return playerManager; } // getPlayerManager

    public int method_3788() { return playerManager.method_14574(); } // getCurrentPlayerCount

    public int method_3802() { return playerManager.method_14592(); } // getMaxPlayerCount

    public String[] method_3858() { return playerManager.method_14580(); } // getPlayerNames

    public class_3312 method_3793() { return userCache; } // getUserCache

    /** The operator level of the profile (0 when not an operator). */
    public int method_3835(com.mojang.authlib.GameProfile profile) { return playerManager.getOperatorLevel(profile); } // getPermissionLevel

    public int method_3798() { return 4; } // getOpPermissionLevel

    // ---- settings

    public class_1928 method_3767() { return gameRules; } // getGameRules

    public class_2995 method_3845() { return scoreboard; } // getScoreboard

    public class_2170 method_3734() { return commandManager; } // getCommandManager

    public class_5455.class_6890 method_30611() { return registryManager; } // getRegistryManager

    public class_1934 method_3790() { return defaultGameMode; } // getDefaultGameMode

    public void method_3838(class_1934 gameMode) { this.defaultGameMode = gameMode; } // setDefaultGameMode

    /** The worlds' difficulty (stored in the world properties in the game). */
    public class_1267 difficulty() { return difficulty; }

    public void method_3776(class_1267 difficulty, boolean forceUpdate) { this.difficulty = difficulty; } // setDifficulty

    public boolean method_3816() { return dedicated; } // isDedicated

    public boolean method_3828() { return false; } // isOnlineMode

    public boolean method_3852() { return pvpEnabled; } // isPvpEnabled

    public void method_3815(boolean pvpEnabled) { this.pvpEnabled = pvpEnabled; } // setPvpEnabled

    public boolean method_3806() { return running; } // isRunning

    public int method_3780() { return ticks; } // getTicks

    // ---- commands and console

    public class_2168 method_3739() { // getCommandSource
        class_3218 world = method_30002();
        return new class_2168(this, world == null ? class_243.field_1353 : class_243.method_24954(world.method_43126()), class_241.field_1340,
                world, 4, "Server", class_2561.method_43470("Server"), this, null);
    }

    /** Prints the text on the console (standard output). */
    @Override public void method_43496(class_2561 message) { System.out.println(message.getString()); } // sendMessage

    @Override public boolean method_9200() { return true; } // shouldReceiveFeedback

    @Override public boolean method_9202() { return true; } // shouldTrackOutput

    @Override public boolean method_9201() { return dedicated; } // shouldBroadcastConsoleToOps

    // ---- tick and tasks

    /**
     * One server tick: queued tasks run, then every world ticks, then the connections (a closed one's player is
     * disconnected, as the game's network IO does). Fabric's server and world tick events fire around it, as Fabric's
     * hooks into the game make them.
     */
    public void method_3748(BooleanSupplier shouldKeepTicking) { // tick
        ticks++;
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        runTasks();
        for (class_3218 world : worlds.values()) {
            world.method_18765(shouldKeepTicking);
            net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(world);
        }
        for (class_3222 player : new java.util.ArrayList<>(playerManager.method_14571())) {
            class_2535 connection = player.field_13987.field_14127;
            if (connection != null && !connection.method_10758()) player.field_13987.method_10839(connection.method_10748());
        }
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Runs the queued tasks on this thread (the server thread). */
    public void runTasks() {
        this.serverThread = Thread.currentThread();
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    @Override public void execute(Runnable runnable) { tasks.add(runnable); }

    public CompletableFuture<Void> method_20493(Runnable task) { return CompletableFuture.runAsync(task, this); } // submit

    public <V> CompletableFuture<V> method_5385(Supplier<V> task) { return CompletableFuture.supplyAsync(task, this); } // submit

    public boolean method_18854() { return Thread.currentThread() == serverThread; } // isOnThread

    public void method_40000(Runnable runnable) { if (method_18854()) runnable.run(); else method_20493(runnable).join(); } // executeSync

    public Thread method_3777() { return serverThread; } // getThread

    /**
     * Enables the packs that the settings enable (in their order) and returns the resulting configuration: the
     * enabled names as the manager holds them, every other known pack disabled.
     */
    public static class_7712 method_29736(class_3283 manager, class_5359 settings, boolean safeMode, class_7699 features) { // loadDataPacks
        manager.method_14447(new java.util.ArrayList<>(settings.method_29547()));
        java.util.List<String> enabled = new java.util.ArrayList<>(manager.method_29210());
        java.util.List<String> disabled = new java.util.ArrayList<>();
        for (class_3288 profile : manager.method_14441()) if (!enabled.contains(profile.method_14463())) disabled.add(profile.method_14463());
        return new class_7712(new class_5359(enabled, disabled), features);
    }

    /** Reloads the data packs of the selection (data packs are not loaded here, so nothing changes). */
    public CompletableFuture<Void> method_29439(java.util.Collection<String> dataPacks) { return CompletableFuture.completedFuture(null); } // reloadResources

    // ---- saving and stopping

    /** Saves the players, every world's saved states and the overworld's time of day (level.dat, read back by the worlds). */
    public boolean method_39218(boolean suppressLogs, boolean flush, boolean force) { // saveAll
        playerManager.method_14617();
        for (class_3218 world : worlds.values()) world.method_17983().method_125();
        class_2487 data = new class_2487();
        data.method_10544("DayTime", method_30002().method_8532());
        class_2487 level = new class_2487();
        level.method_10566("Data", data);
        try {
            java.nio.file.Files.createDirectories(worldDirectory);
            class_2507.method_30614(level, worldDirectory.resolve("level.dat").toFile());
        } catch (java.io.IOException e) {
            System.err.println("Failed to save the world's time: " + e);
        }
        return true;
    }

    public void method_3747(boolean waitForShutdown) { running = false; } // stop

    /** Stops: players leave, then everything is saved. */
    public void method_3782() { // shutdown
        running = false;
        for (class_3222 player : new java.util.ArrayList<>(playerManager.method_14571())) playerManager.method_14611(player);
        method_39218(false, true, false);
    }

    @Override public void close() { method_3782(); }
}
