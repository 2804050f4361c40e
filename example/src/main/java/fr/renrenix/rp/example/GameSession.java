// The game's part of the start example (SinglePlayerExample sets up the loader's part and runs this class inside its
// class loader, so that the mod's mixins apply to the game and to the mod). Single player: the server and the first
// player's client side by side in one process, as the integrated server runs them; with --server, a dedicated
// server alone.
// - The entry points of fabric.mod.json are created and run as the loader does: preLaunch, then main, then client
//   (each class created once, in the order the file lists them; no client on a dedicated server). The voicechat
//   entry point belongs to the voice chat mod, which is absent, so it is not run.
// - The stand-in server starts in run/ (or -Drenrenix.runDir): commands registered, SERVER_STARTING,
//   SERVER_STARTED; the players named on the command line log in through the login handler (each tick, 20 a
//   second on the real clock, tries to accept them, as the game does) and join, the first one an operator of level
//   4 playing on the stand-in client, the others plain players. Each line of standard input is then what someone
//   types:
//     NAME: /command args   a command of that player (a line without "NAME:" is the first player's)
//     NAME: text            a chat message of that player
//     !click X Y, !key NAME, !type TEXT, !close   mouse, key and text input to the first player's open screen
//                                                (!key with no screen open: the key binding bound to the key)
//     !wait SECONDS         that many real seconds pass, the server and the client ticking 20 times a second
//   Between lines the server and the client tick for one second (20 ticks, at once). The stand-ins print what a
//   player receives ("[to NAME] text") and each packet sent to a client ("[packet to NAME] channel"); this class
//   prints the screen the client shows ("[screen] ClassName" and the texts drawn on it).
// - At the end of input, or once a command halted the server (/stop), the server stops (SERVER_STOPPING, the
//   players leave, the worlds are saved, SERVER_STOPPED). An entry point that fails stops the start with code 1, as
//   the loader would.
package fr.renrenix.rp.example;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.impl.StandInHooks;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.impl.StandInLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_2535;
import net.minecraft.class_3248;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_4597;
import net.minecraft.class_5455;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

public final class GameSession {
    private static final int TICKS_BETWEEN_LINES = 20;

    final List<class_3222> players = new ArrayList<>();
    MinecraftServer server;
    class_310 client;
    private class_437 shownScreen;
    private List<String> shownTexts = List.of();
    private double mouseX;
    private double mouseY;

    /** Runs a session of the mod (its fabric.mod.json given) reading standard input; 0 at its end, 1 when an entry point fails. */
    public static int run(JsonObject modJson, boolean dedicated, List<String> names) throws IOException {
        return new GameSession().run(modJson, dedicated, names, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Runs the whole session; 0 when it ends normally, 1 when an entry point fails. */
    private int run(JsonObject modJson, boolean dedicated, List<String> names, BufferedReader input) throws IOException {
        Map<String, Object> instances = new LinkedHashMap<>();
        if (!runEntryPoints(modJson.getAsJsonObject("entrypoints"), "preLaunch", instances)) return 1;
        if (!start(modJson, dedicated, names, instances)) return 1;

        // As the game's loop: it ends when the server is halted (a stop command), and then the server stops once.
        String line;
        while (server.method_3806() && (line = input.readLine()) != null) {
            line = line.strip();
            if (!line.isEmpty()) type(line);
        }

        stop();
        return 0;
    }

    /**
     * The session after the preLaunch stage: main and client entry points, the server started, the players joined;
     * false when an entry point fails. Tests begin behind the install check: they call this without preLaunch.
     */
    boolean start(JsonObject modJson, boolean dedicated, List<String> names, Map<String, Object> instances) {
        JsonObject entrypoints = modJson.getAsJsonObject("entrypoints");
        // The game makes its client (none on a dedicated server), which runs the main and then the client entry points.
        if (!dedicated) client = new class_310();
        if (!runEntryPoints(entrypoints, "main", instances)) return false;
        if (!dedicated && !runEntryPoints(entrypoints, "client", instances)) return false;
        // The voicechat entry point is read by the voice chat mod, which is not loaded.
        if (entrypoints.has("voicechat") && !StandInLoader.INSTANCE.isModLoaded("voicechat")) {
            System.out.println("[loader] voicechat entry point not run: the voicechat mod is absent");
        }
        if (!dedicated) StandInHooks.startClient(client);
        server = new MinecraftServer(StandInLoader.INSTANCE.getGameDir(), dedicated, class_5455.field_40585);
        StandInHooks.registerCommands(server.method_3734().method_9235(), server.commandRegistryAccess());
        StandInHooks.startServer(server);
        login(names);
        tick();
        return true;
    }

    /** A typed line, then one second; "!wait SECONDS": that many real seconds pass, the game ticking 20 times a second. */
    void type(String line) {
        System.out.println("> " + line);
        if (line.startsWith("!wait ")) {
            ticks((int) Math.round(Double.parseDouble(line.substring(6).strip()) * 20), true);
            return;
        }
        typed(line);
        tick();
    }

    // ---- the loader

    /**
     * Creates (once per class) and runs the entry points of the stage; as the loader, runs them all and then, if any
     * failed, prints why and returns false.
     */
    private static boolean runEntryPoints(JsonObject entrypoints, String stage, Map<String, Object> instances) {
        List<String> failures = new ArrayList<>();
        JsonArray entries = entrypoints.has(stage) ? entrypoints.getAsJsonArray(stage) : new JsonArray();
        for (JsonElement entry : entries) {
            String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
            try {
                Object instance = instances.get(className);
                if (instance == null) {
                    instance = Class.forName(className).getDeclaredConstructor().newInstance();
                    instances.put(className, instance);
                }
                switch (stage) {
                    case "preLaunch" -> ((PreLaunchEntrypoint) instance).onPreLaunch();
                    case "main" -> ((ModInitializer) instance).onInitialize();
                    default -> ((ClientModInitializer) instance).onInitializeClient();
                }
            } catch (Throwable failure) {
                Throwable cause = failure;
                while (cause.getCause() != null) cause = cause.getCause();
                failures.add(className + ": " + cause);
                if (!(cause instanceof LinkageError || cause instanceof ClassNotFoundException)) failure.printStackTrace();
            }
        }
        if (!failures.isEmpty()) {
            System.out.println("[loader] Could not execute entrypoint stage '" + stage + "' due to errors, provided by '"
                    + StandInLoader.MOD_ID + "':");
            for (String failure : failures) System.out.println("[loader]   " + failure);
            return false;
        }
        return true;
    }

    // ---- the game

    /**
     * The players connect and log in with their offline profiles (the first one an operator); as in the game, each
     * tick (20 a second, on the real clock) tries to accept each login until it accepts, and an accepted player joins.
     */
    private void login(List<String> names) {
        Map<String, class_3248> logins = new LinkedHashMap<>();
        for (String name : names) {
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            if (logins.isEmpty()) server.method_3760().method_14582(new GameProfile(uuid, name));
            class_3248 login = new class_3248(server, new class_2535());
            login.hello(name);
            logins.put(name, login);
        }
        long start = System.nanoTime();
        for (int tick = 1; !logins.isEmpty() && server.method_3806(); tick++) {
            for (var login : new ArrayList<>(logins.entrySet())) {
                login.getValue().method_18784();
                if (login.getValue().accepted()) join(login.getKey(), names.get(0).equals(login.getKey()));
                if (login.getValue().accepted() || !login.getValue().field_14158.method_10758()) logins.remove(login.getKey());
            }
            tickOnce();
            keepRealTime(start, tick);
        }
    }

    /** The accepted player connects (the host plays on the client), as the game's join does. */
    private void join(String name, boolean host) {
        class_3222 player = server.method_3760().method_14566(name);
        players.add(host ? 0 : players.size(), player);
        if (host && client != null) {
            class_634 handler = new class_634(client, player.method_7334());
            handler.commandSink = this::clientCommand;
            class_638 world = new class_638(handler, class_1937.field_25179);
            class_746 clientPlayer = new class_746(client, world, handler, player.method_7334());
            world.method_8649(clientPlayer);
            client.field_1687 = world;
            client.field_1724 = clientPlayer;
            client.setNetworkHandler(handler);
            // As the game's join packet does: the interaction manager, with the player's game mode (kept in step by the server).
            client.field_1761 = new class_636(client, handler);
            client.field_1761.method_2907(player.field_13974.method_14257());
            for (class_3222 online : players) handler.addPlayerListEntry(online.method_7334());
            StandInHooks.playerJoined(player.field_13987, server, handler, client);
        } else {
            // Players without a client here: their server side connects alone.
            class_634 hostHandler = client == null ? null : client.method_1562();
            if (hostHandler != null) hostHandler.addPlayerListEntry(player.method_7334());
            ServerPlayConnectionEvents.INIT.invoker().onPlayInit(player.field_13987, server);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987,
                    (channel, buf) -> ServerPlayNetworking.send(player, channel, buf), server);
        }
    }

    /** One second: 20 server ticks and 20 client ticks, then the client's screen is shown if it changed. */
    void tick() {
        ticks(TICKS_BETWEEN_LINES, false);
    }

    /**
     * Server and client ticks, each 50 ms of real time after the last when realTime (as the game runs), until the
     * server is halted; then the client's screen is shown if it changed.
     */
    private void ticks(int count, boolean realTime) {
        long start = System.nanoTime();
        for (int tick = 1; tick <= count && server.method_3806(); tick++) {
            tickOnce();
            if (realTime) keepRealTime(start, tick);
        }
        if (client != null) showScreen();
    }

    /** One server tick (its tick events fired by the server), then one client tick. */
    private void tickOnce() {
        server.method_3748(() -> true);
        if (client == null) return;
        StandInHooks.tickClient(client);
        if (client.field_1755 != null) client.field_1755.method_25393();
    }

    /** Sleeps until the tick-th 50 ms since start. */
    private static void keepRealTime(long start, int tick) {
        long rest = start + tick * 50_000_000L - System.nanoTime();
        if (rest > 0) {
            try {
                Thread.sleep(rest / 1_000_000L, (int) (rest % 1_000_000L));
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void typed(String line) {
        if (line.startsWith("!")) {
            screenInput(line);
            return;
        }
        class_3222 player = players.get(0);
        int colon = line.indexOf(':');
        if (colon > 0 && line.substring(0, colon).matches("[A-Za-z0-9_]{1,16}")) {
            player = server.method_3760().method_14566(line.substring(0, colon));
            if (player == null) {
                System.out.println("[example] no player named " + line.substring(0, colon));
                return;
            }
            line = line.substring(colon + 1).strip();
        }
        if (line.startsWith("/")) {
            if (player == players.get(0) && client != null) client.method_1562().method_45730(line.substring(1));
            else server.method_3734().method_44252(player.method_5671(), line);
        } else {
            chat(player, line);
        }
    }

    /**
     * A command sent by the client: a client command when the client's dispatcher knows it (as Fabric API's client
     * commands do), otherwise the server runs it as the first player.
     */
    private void clientCommand(String command) {
        class_3222 player = players.get(0);
        CommandDispatcher<FabricClientCommandSource> dispatcher = StandInHooks.clientCommandDispatcher();
        if (dispatcher != null && dispatcher.getRoot().getChild(command.split(" ", 2)[0]) != null) {
            FabricClientCommandSource source = new FabricClientCommandSource() {
                @Override public void sendFeedback(class_2561 message) { System.out.println("[to " + player.method_5820() + "] " + message.getString()); }

                @Override public void sendError(class_2561 message) { sendFeedback(message); }
            };
            try {
                dispatcher.execute(command, source);
            } catch (CommandSyntaxException e) {
                source.sendError(class_2561.method_43470(e.getMessage()));
            }
            return;
        }
        server.method_3734().method_44252(player.method_5671(), command);
    }

    /** A chat message: sent to everyone as "<NAME> text" unless a listener of ALLOW_CHAT_MESSAGE refuses it. */
    private void chat(class_3222 sender, String text) {
        class_2561 message = class_2561.method_43470(text);
        if (!ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(message, sender, null)) return;
        server.method_3760().method_43514(class_2561.method_43470("<" + sender.method_5820() + "> " + text), false);
    }

    // ---- the client's screen

    private void screenInput(String line) {
        String[] words = line.split(" ", 2);
        class_437 screen = client == null ? null : client.field_1755;
        if (screen == null && client != null && words[0].equals("!key")) {
            // No screen open: the game's keyboard presses and releases the key binding bound to the key.
            int code = keyCode(words[1].strip());
            client.field_1774.method_1466(0L, code, 0, 1, 0);
            client.field_1774.method_1466(0L, code, 0, 0, 0);
            return;
        }
        if (screen == null) {
            System.out.println("[screen] none open");
            return;
        }
        switch (words[0]) {
            case "!click" -> {
                String[] xy = words[1].strip().split("\\s+");
                mouseX = Double.parseDouble(xy[0]);
                mouseY = Double.parseDouble(xy[1]);
                screen.method_16014(mouseX, mouseY);
                screen.method_25402(mouseX, mouseY, 0);
                screen.method_25406(mouseX, mouseY, 0);
            }
            case "!key" -> {
                int code = keyCode(words[1].strip());
                class_3675.PRESSED_KEYS.add(code);
                screen.method_25404(code, 0, 0);
                class_3675.PRESSED_KEYS.remove(code);
                screen.method_16803(code, 0, 0);
            }
            case "!type" -> words[1].chars().forEach(c -> screen.method_25400((char) c, 0));
            case "!close" -> screen.method_25419();
            default -> System.out.println("[example] unknown input " + words[0] + " (!click X Y, !key NAME, !type TEXT, !close)");
        }
    }

    /** The key's GLFW code: a letter or digit, F1 to F12, or ESCAPE, ENTER, TAB, BACKSPACE, DELETE, SPACE, the arrows, HOME, END. */
    private static int keyCode(String name) {
        String key = name.toUpperCase(java.util.Locale.ROOT);
        if (key.length() == 1) return key.charAt(0);
        if (key.matches("F([1-9]|1[0-2])")) return 289 + Integer.parseInt(key.substring(1));
        return switch (key) {
            case "SPACE" -> 32;
            case "ESCAPE" -> 256;
            case "ENTER" -> 257;
            case "TAB" -> 258;
            case "BACKSPACE" -> 259;
            case "DELETE" -> 261;
            case "RIGHT" -> 262;
            case "LEFT" -> 263;
            case "DOWN" -> 264;
            case "UP" -> 265;
            case "HOME" -> 268;
            case "END" -> 269;
            default -> throw new IllegalArgumentException("Unknown key " + name);
        };
    }

    /** Renders the open screen once and prints it with its texts when it is new or its texts changed. */
    private void showScreen() {
        class_437 screen = client.field_1755;
        if (screen == null) {
            if (shownScreen != null) System.out.println("[screen] closed");
            shownScreen = null;
            shownTexts = List.of();
            return;
        }
        Set<String> texts = new LinkedHashSet<>();
        class_332.drawnTextSink = texts::add;
        try {
            screen.method_25394(new class_332(client, class_4597.method_22991(new class_287(256))), (int) mouseX, (int) mouseY, 1.0F);
        } finally {
            class_332.drawnTextSink = null;
        }
        List<String> drawn = List.copyOf(texts);
        if (screen == shownScreen && drawn.equals(shownTexts)) return;
        System.out.println("[screen] " + screen.getClass().getSimpleName());
        for (String text : drawn) System.out.println("[screen]   " + text);
        shownScreen = screen;
        shownTexts = drawn;
    }

    // ---- the stop

    /**
     * As the server stops: SERVER_STOPPING, every player still on the server leaves (DISCONNECT, once), the worlds are
     * saved, SERVER_STOPPED.
     */
    void stop() {
        if (client != null && client.field_1755 != null) client.method_1507(null);
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        for (class_3222 player : new ArrayList<>(server.method_3760().method_14571())) {
            player.field_13987.method_10839(class_2561.method_43471("multiplayer.disconnect.server_shutdown"));
        }
        server.method_3782();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        if (client != null) StandInHooks.stopClient(client);
    }
}
