// The game's part of the start example (SinglePlayerExample sets up the loader's part and runs this class inside its
// class loader, so that the mod's mixins apply to the game and to the mod). Single player: the server and the first
// player's client side by side in one process, as the integrated server runs them; with --server, a dedicated
// server alone.
// - The entry points of fabric.mod.json are created and run as the loader does: preLaunch, then main, then client
//   (each class created once, in the order the file lists them; no client on a dedicated server). Then the companion
//   mods' stand-ins (stubs/) start: Renrenix Guard, and the voice chat mod, which runs the voicechat entry points.
// - The stand-in server starts in run/ (or -Drenrenix.runDir): commands registered, SERVER_STARTING,
//   SERVER_STARTED; the players named on the command line log in through the login handler (each tick, 20 a
//   second on the real clock, tries to accept them, as the game does) and join, the first one an operator of level
//   4 playing on the stand-in client, the others plain players. Each line of standard input is then what someone
//   types:
//     NAME: /command args   a command of that player (a line without "NAME:" is the first player's)
//     NAME: text            a chat message of that player
//     !click X Y [SHIFT], !key NAME, !type TEXT, !scroll AMOUNT [X Y], !close   mouse, wheel, key and text input to
//                                                the first player's open screen (SHIFT: Left Shift held for the click;
//                                                !key with no screen open: the key as the game's keyboard takes it, held
//                                                for the second: its key binding, Escape the menu)
//     [NAME:] !use [X Y Z | NAME], !attack NAME, !break X Y Z, !slot 1-9, !sneak, !hold SECONDS
//                           the player's actions in the world: the first player's through its client's interaction
//                           manager (the game's packets go to the server), another's straight to its server handler;
//                           !hold keeps the use key held on the held item for that many real seconds, then releases it
//     !wait SECONDS         that many real seconds pass, the server and the client ticking 20 times a second
//     [NAME:] !speak        a microphone packet of that player, through the voice chat mod's events
//   Between lines the server and the client tick for one second (20 ticks, at once). The stand-ins print what a player
//   receives ("[to NAME] text") and each packet sent to a client ("[packet to NAME] channel"); this class prints
//   the screen the client shows ("[screen] ClassName" and the texts drawn on it, each with where: "  @ X,Y") and the
//   new texts of the in-game HUD and toasts ("[hud] text") at the end of each second.
// - At the end of input, once a command halted the server (/stop), or once the client was asked to stop (the title
//   screen's "Quitter"), the server stops (SERVER_STOPPING, the players leave, the worlds are saved, SERVER_STOPPED).
//   An entry point that fails stops the start with code 1, as the loader would.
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
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2824;
import net.minecraft.class_2846;
import net.minecraft.class_2848;
import net.minecraft.class_2868;
import net.minecraft.class_287;
import net.minecraft.class_2885;
import net.minecraft.class_2886;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_2535;
import net.minecraft.class_3248;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_4597;
import net.minecraft.class_5455;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7923;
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
    private Set<String> hudTexts = Set.of();
    private int heldKey = -1;

    /** Runs a session of the mod (its fabric.mod.json given) reading standard input; 0 at its end, 1 when an entry point fails. */
    public static int run(JsonObject modJson, boolean dedicated, List<String> names) throws IOException {
        return new GameSession().run(modJson, dedicated, names, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Runs the whole session; 0 when it ends normally, 1 when an entry point fails. */
    private int run(JsonObject modJson, boolean dedicated, List<String> names, BufferedReader input) throws IOException {
        Map<String, Object> instances = new LinkedHashMap<>();
        if (!runEntryPoints(modJson.getAsJsonObject("entrypoints"), "preLaunch", instances)) return 1;
        if (!start(modJson, dedicated, names, instances)) return 1;
        return play(input);
    }

    /**
     * As the game's loop: the typed lines until their end, the server's halt (a stop command) or the client's stop
     * (its "Quitter"); then the server stops once; 0.
     */
    int play(BufferedReader input) throws IOException {
        String line;
        try {
            while (running() && (line = input.readLine()) != null) {
                line = line.strip();
                if (!line.isEmpty()) type(line);
            }
        } finally {
            stop();
        }
        return 0;
    }

    /** Whether the game goes on: the server is not halted, and the client (if any) was not asked to stop. */
    private boolean running() {
        return server.method_3806() && (client == null || client.method_22108());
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
        // The game makes its options after the client entry points: options.txt's key_ lines bind the keys (the mod's too).
        if (!dedicated) client.field_1690.method_1636();
        // The companion mods start where the loader hands over to them: the Guard, then the voice chat mod, which runs
        // the voicechat entry points.
        fr.renrenix.guard.RenrenixGuard.start();
        de.maxhenkel.voicechat.standin.VoicechatMod.start();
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
            if (client != null && logins.isEmpty()) StandInHooks.setClientLogin(login); // the first player's client connects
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
            handler.chatSink = text -> chat(player.field_13987.field_14140, text);
            class_638 world = new class_638(handler, class_1937.field_25179);
            class_746 clientPlayer = new class_746(client, world, handler, player.method_7334());
            clientPlayer.method_5838(player.method_5628()); // as the join packet gives it: the server player's id
            world.method_8649(clientPlayer);
            client.field_1687 = world;
            client.field_1724 = clientPlayer;
            client.setNetworkHandler(handler);
            // As the game's join packet does: the interaction manager, with the player's game mode (kept in step by the server).
            client.field_1761 = new class_636(client, handler);
            client.field_1761.method_2907(player.field_13974.method_14257());
            for (class_3222 online : players) handler.addPlayerListEntry(online.method_7334());
            StandInHooks.playerJoined(player.field_13987, server, handler, client);
            player.field_7498.method_34252(); // as the game's join: the player's inventory to its client, whole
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
     * server is halted or the client stops; then the client's screen is shown if it changed.
     */
    private void ticks(int count, boolean realTime) {
        long start = System.nanoTime();
        for (int tick = 1; tick <= count && running(); tick++) {
            tickOnce();
            if (realTime) keepRealTime(start, tick);
        }
        if (client != null) frame();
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
        if (speech(line)) return;
        if (worldAction(line)) return;
        if (line.startsWith("!")) {
            screenInput(line);
            return;
        }
        String name = null;
        int colon = line.indexOf(':');
        if (colon > 0 && line.substring(0, colon).matches("[A-Za-z0-9_]{1,16}")) {
            name = line.substring(0, colon);
            line = line.substring(colon + 1).strip();
        }
        class_3222 player = online(name);
        if (player == null) return;
        if (line.startsWith("/")) {
            if (onClient(player)) client.method_1562().method_45730(line.substring(1));
            else server.method_3734().method_44252(player.method_5671(), line);
        } else {
            chat(player, line);
        }
    }

    private static final java.util.regex.Pattern SPEECH = java.util.regex.Pattern.compile("(?:([A-Za-z0-9_]{1,16}):\\s*)?!speak");

    /** "[NAME:] !speak": a microphone packet of that player, handed to the voice chat mod; false for any other line. */
    private boolean speech(String line) {
        java.util.regex.Matcher matcher = SPEECH.matcher(line);
        if (!matcher.matches()) return false;
        class_3222 player = online(matcher.group(1));
        if (player != null) de.maxhenkel.voicechat.standin.VoicechatMod.microphonePacket(player);
        return true;
    }

    /**
     * The player named name (null: the first player) while online, the first player while its client is connected;
     * else null, said "[example] no player named NAME".
     */
    private class_3222 online(String name) {
        if (name == null) name = players.get(0).method_5820();
        class_3222 player = server.method_3760().method_14566(name);
        if (player != null && onClient(player) && client.method_1562() == null) player = null;
        if (player == null) System.out.println("[example] no player named " + name);
        return player;
    }

    /** Whether the player (the server's player object now: a respawn makes a new one) is the first player, on the client. */
    private boolean onClient(class_3222 player) {
        return client != null && player.method_5667().equals(players.get(0).method_5667());
    }

    /**
     * A command sent by the client: a client command when the client's dispatcher knows it (as Fabric API's client
     * commands do), otherwise the server runs it as the first player at its next tick, as it handles a command packet
     * (so a screen its answer opens comes after the chat screen that sent it has closed).
     */
    private void clientCommand(String command) {
        class_3222 player = players.get(0).field_13987.field_14140;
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
        server.execute(() -> server.method_3734().method_44252(player.method_5671(), command));
    }

    /** A chat message: sent to everyone as "<NAME> text" unless a listener of ALLOW_CHAT_MESSAGE refuses it. */
    private void chat(class_3222 sender, String text) {
        class_2561 message = class_2561.method_43470(text);
        if (!ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(message, sender, null)) return;
        server.method_3760().method_43514(class_2561.method_43470("<" + sender.method_5820() + "> " + text), false);
    }

    // ---- the players' actions in the world

    private static final java.util.regex.Pattern WORLD_ACTION =
            java.util.regex.Pattern.compile("(?:([A-Za-z0-9_]{1,16}):\\s*)?!(use|attack|break|slot|sneak|hold)(?:\\s+(.*))?");
    /** The block the first player's attack key is held on (null: none), and for how many client ticks. */
    private class_2338 mining;
    private int miningTicks;
    /** Blocks an action aimed at, with their state before it: a change is printed "[block] X Y Z id[properties]" (for 20 ticks). */
    private final Map<class_2338, class_2680> watched = new LinkedHashMap<>();
    private class_3218 watchedWorld;
    private int watchTicks;
    private boolean worldListeners;

    /**
     * A world action (!use, !attack, !break, !slot, !sneak, !hold, optionally after "NAME:"); false for any other line. The
     * first player acts through the client's interaction manager, which sends the game's packets to the server; another
     * player's packets go straight to its server handler, as its own client would send them.
     */
    private boolean worldAction(String line) {
        java.util.regex.Matcher matcher = WORLD_ACTION.matcher(line);
        if (!matcher.matches()) return false;
        class_3222 player = online(matcher.group(1));
        if (player == null) return true;
        listenToTheWorld();
        String rest = matcher.group(3) == null ? "" : matcher.group(3).strip();
        boolean xyz = rest.matches("-?\\d+\\s+-?\\d+\\s+-?\\d+");
        boolean onClient = onClient(player);
        class_1297 target;
        switch (matcher.group(2)) {
            case "use" -> {
                if (rest.isEmpty()) useItem(player, onClient);
                else if (xyz) useBlock(player, onClient, blockPos(rest));
                else if ((target = entity(player, rest)) != null) useEntity(player, onClient, target);
            }
            case "attack" -> {
                if (rest.isEmpty()) worldUsage();
                else if ((target = entity(player, rest)) != null) attack(player, onClient, target);
            }
            case "break" -> { if (xyz) breakBlock(player, onClient, blockPos(rest)); else worldUsage(); }
            case "slot" -> { if (rest.matches("[1-9]")) selectSlot(player, onClient, Integer.parseInt(rest) - 1); else worldUsage(); }
            case "hold" -> { if (rest.matches("\\d+(\\.\\d+)?")) hold(player, onClient, Double.parseDouble(rest)); else worldUsage(); }
            default -> sneak(player, onClient);
        }
        return true;
    }

    private static void worldUsage() {
        System.out.println("[example] !use [X Y Z | NAME], !attack NAME, !break X Y Z, !slot 1-9, !sneak, !hold SECONDS");
    }

    /** Right click on nothing: the held item is used. */
    private void useItem(class_3222 player, boolean onClient) {
        if (onClient) client.field_1761.method_2919(client.field_1724, class_1268.field_5808);
        else player.field_13987.method_12065(new class_2886(class_1268.field_5808, 0));
    }

    /**
     * The use key held for that many real seconds (the server and the client ticking 20 times a second), then released:
     * the held item is used in the air once, its use runs on while the key is held, and the release goes to the server
     * as the game's player-action packet (a bow shoots). The first player acts through its client's interaction manager.
     */
    private void hold(class_3222 player, boolean onClient, double seconds) {
        useItem(player, onClient);
        ticks((int) Math.round(seconds * 20), true);
        if (!onClient) player.field_13987.method_12066(new class_2846(class_2846.class_2847.field_12974, class_2338.field_10980, class_2350.field_11033));
        else if (client.field_1761 != null && client.field_1724 != null) client.field_1761.method_2897(client.field_1724);
    }

    /**
     * Right click on the top face of the block at pos (its centre): the block's use, else the held item's; a block item
     * places its block above it (pos + 1 in Y), as the game does for a click on a top face. The server refuses blocks
     * more than 6 blocks from the eyes. When both pass, the held item is used in the air, as the game's client does
     * (another player's on the server's answer, which its own client would predict).
     */
    private void useBlock(class_3222 player, boolean onClient, class_2338 pos) {
        class_3965 hit = new class_3965(new class_243(pos.method_10263() + 0.5, pos.method_10264() + 1.0, pos.method_10260() + 0.5), class_2350.field_11036, pos, false);
        inReach(player, pos);
        watch(player, pos, pos.method_10084());
        class_1269 result;
        if (onClient) result = client.field_1761.method_2896(client.field_1724, class_1268.field_5808, hit);
        else {
            player.field_13987.method_12046(new class_2885(class_1268.field_5808, hit, 0));
            result = player.field_13987.lastBlockUse;
        }
        if (result == class_1269.field_5811 && !player.method_6047().method_7960()) useItem(player, onClient);
    }

    /** Right click on the entity (an NPC opens its menu). */
    private void useEntity(class_3222 player, boolean onClient, class_1297 target) {
        if (onClient) client.field_1761.method_2905(client.field_1724, target, class_1268.field_5808);
        else player.field_13987.method_12062(class_2824.method_34207(target, player.method_5715(), class_1268.field_5808));
    }

    /** Left click on the entity: an attack with the held item. */
    private void attack(class_3222 player, boolean onClient, class_1297 target) {
        if (onClient) client.field_1761.method_2918(client.field_1724, target);
        else player.field_13987.method_12062(class_2824.method_34206(target, player.method_5715()));
    }

    /**
     * Breaks the block at pos from its top face. The first player holds the attack key on it: the client starts
     * breaking and goes on each client tick until the block breaks (at most 20 ticks, then the key is released);
     * another player's client sends the start and the stop of the break.
     */
    private void breakBlock(class_3222 player, boolean onClient, class_2338 pos) {
        inReach(player, pos);
        watch(player, pos);
        if (onClient) {
            client.field_1761.method_2910(pos, class_2350.field_11036);
            mining = pos;
            miningTicks = 0;
            return;
        }
        player.field_13987.method_12066(new class_2846(class_2846.class_2847.field_12968, pos, class_2350.field_11036, 0));
        player.field_13987.method_12066(new class_2846(class_2846.class_2847.field_12973, pos, class_2350.field_11036, 0));
    }

    /** A hotbar key: slot 0 to 8. */
    private void selectSlot(class_3222 player, boolean onClient, int slot) {
        if (onClient) {
            client.field_1724.method_31548().field_7545 = slot;
            client.field_1761.method_2911();
        } else {
            player.field_13987.method_12056(new class_2868(slot));
        }
    }

    /** The sneak key pressed (or released when sneaking): the client tells the server, as its player's tick does. */
    private void sneak(class_3222 player, boolean onClient) {
        boolean sneaking = !(onClient ? client.field_1724 : player).method_5715();
        class_2848.class_2849 mode = sneaking ? class_2848.class_2849.field_12979 : class_2848.class_2849.field_12984;
        if (onClient) {
            client.field_1724.method_5660(sneaking);
            client.method_1562().method_2883(new class_2848(client.field_1724, mode));
        } else {
            player.field_13987.method_12045(new class_2848(player, mode));
        }
        System.out.println("[example] " + player.method_5820() + (sneaking ? " sneaks" : " stands up"));
    }

    private static class_2338 blockPos(String xyz) {
        String[] at = xyz.split("\\s+");
        return new class_2338(Integer.parseInt(at[0]), Integer.parseInt(at[1]), Integer.parseInt(at[2]));
    }

    /** Says so when pos is beyond the server's reach from the player's eyes (the server then ignores the action). */
    private static void inReach(class_3222 player, class_2338 pos) {
        if (player.method_33571().method_1025(class_243.method_24953(pos)) <= 36.0) return;
        class_2338 at = player.method_24515();
        System.out.println("[example] " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260() + " is out of "
                + player.method_5820() + "'s reach (6 blocks from the eyes; " + player.method_5820() + " stands at " + at.method_10263() + " " + at.method_10264() + " " + at.method_10260() + ")");
    }

    /**
     * The entity the player aims at: the nearest whose name (custom name or player name) is name, else whose type id is
     * name (zombie, minecraft:zombie), else whose UUID begins with name.
     */
    private class_1297 entity(class_3222 player, String name) {
        List<class_1297> all = new ArrayList<>();
        player.method_51469().method_27909().forEach(all::add);
        all.remove(player);
        all.sort(java.util.Comparator.comparingDouble(player::method_5858));
        for (java.util.function.Predicate<class_1297> test : List.<java.util.function.Predicate<class_1297>>of(
                entity -> entity.method_5477().getString().equalsIgnoreCase(name),
                entity -> class_1299.method_5890(entity.method_5864()).equals(class_2960.method_12829(name.toLowerCase(java.util.Locale.ROOT))),
                entity -> entity.method_5845().startsWith(name.toLowerCase(java.util.Locale.ROOT)))) {
            for (class_1297 entity : all) if (test.test(entity)) return entity;
        }
        System.out.println("[example] no entity named " + name + " in " + player.method_5820() + "'s world");
        return null;
    }

    private void watch(class_3222 player, class_2338... positions) {
        for (class_2338 pos : positions) watched.putIfAbsent(pos, player.method_51469().method_8320(pos));
        watchTicks = 0;
        watchedWorld = player.method_51469();
    }


    /** Once: the attack key held on each client tick, and the watched blocks checked on each server tick. */
    private void listenToTheWorld() {
        if (worldListeners) return;
        worldListeners = true;
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(ticked -> {
            if (mining == null || ticked.field_1761 == null) return;
            if (++miningTicks > 20 || !ticked.field_1761.method_2923()) {
                if (ticked.field_1761.method_2923()) ticked.field_1761.method_2925();
                mining = null;
            } else {
                ticked.field_1761.method_2902(mining, class_2350.field_11036);
            }
        });
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.register(ticked -> {
            if (watched.isEmpty()) return;
            for (Map.Entry<class_2338, class_2680> entry : watched.entrySet()) {
                class_2680 now = watchedWorld.method_8320(entry.getKey());
                if (now.equals(entry.getValue())) continue;
                class_2338 pos = entry.getKey();
                String properties = now.toString().contains("[") ? now.toString().substring(now.toString().indexOf('[')) : "";
                System.out.println("[block] " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260() + " "
                        + class_7923.field_41175.method_10221(now.method_26204()) + properties);
                entry.setValue(now);
            }
            if (++watchTicks >= TICKS_BETWEEN_LINES) watched.clear();
        });
    }

    // ---- the client's screen

    private void screenInput(String line) {
        String[] words = line.split(" ", 2);
        class_437 screen = client == null ? null : client.field_1755;
        if (screen == null && client != null && words[0].equals("!key")) {
            // No screen open: the game's keyboard presses the key (its key binding, Escape the game menu); it is held
            // for the second, then released.
            heldKey = keyCode(words[1].strip());
            class_3675.PRESSED_KEYS.add(heldKey);
            client.field_1774.method_1466(0L, heldKey, 0, 1, 0);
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
                // !click X Y SHIFT: Left Shift held for the click, as the game's mouse carries it.
                boolean shift = xy.length > 2 && xy[2].equals("SHIFT");
                if (shift) class_3675.PRESSED_KEYS.add(keyCode("LEFT.SHIFT"));
                screen.method_16014(mouseX, mouseY);
                screen.method_25402(mouseX, mouseY, 0);
                screen.method_25406(mouseX, mouseY, 0);
                if (shift) class_3675.PRESSED_KEYS.remove(keyCode("LEFT.SHIFT"));
            }
            case "!key" -> {
                int code = keyCode(words[1].strip());
                class_3675.PRESSED_KEYS.add(code);
                screen.method_25404(code, 0, 0);
                class_3675.PRESSED_KEYS.remove(code);
                screen.method_16803(code, 0, 0);
            }
            case "!type" -> words[1].chars().forEach(c -> screen.method_25400((char) c, 0));
            case "!scroll" -> {
                // The mouse wheel (positive: up) at the mouse, or at X Y where the mouse moves first.
                String[] amountAndXy = words[1].strip().split("\\s+");
                if (amountAndXy.length == 3) {
                    mouseX = Double.parseDouble(amountAndXy[1]);
                    mouseY = Double.parseDouble(amountAndXy[2]);
                    screen.method_16014(mouseX, mouseY);
                }
                screen.method_25401(mouseX, mouseY, Double.parseDouble(amountAndXy[0]));
            }
            case "!close" -> screen.method_25419();
            default -> System.out.println("[example] unknown input " + words[0] + " (!click X Y [SHIFT], !key NAME, !type TEXT, !scroll AMOUNT [X Y], !close)");
        }
    }

    /**
     * The key's GLFW code, by the game's name of the key (as options.txt names it, without "key.keyboard."): a letter
     * or digit, F1 to F25, ESCAPE, ENTER, TAB, BACKSPACE, DELETE, SPACE, the arrows, HOME, END, LEFT.SHIFT...
     */
    private static int keyCode(String name) {
        int code = class_3675.method_15981("key.keyboard." + name.toLowerCase(java.util.Locale.ROOT)).method_1444();
        if (code == -1) throw new IllegalArgumentException("Unknown key " + name);
        return code;
    }

    /** The frame at the end of a second: the screen, then the HUD; a key pressed with no screen open is released. */
    private void frame() {
        showScreen();
        showHud();
        if (heldKey == -1) return;
        class_3675.PRESSED_KEYS.remove(heldKey);
        client.field_1774.method_1466(0L, heldKey, 0, 0, 0);
        heldKey = -1;
    }

    /**
     * Renders the open screen once and prints it with its texts when it is new or its texts changed: each text
     * "[screen]   TEXT  @ X,Y", X,Y its middle in the 854x480 window, where "!click X Y" lands on it.
     */
    private void showScreen() {
        class_437 screen = client.field_1755;
        if (screen == null) {
            if (shownScreen != null) System.out.println("[screen] closed");
            shownScreen = null;
            shownTexts = List.of();
            return;
        }
        List<String> drawn = drawn(context -> screen.method_25394(context, (int) mouseX, (int) mouseY, 1.0F), true);
        if (screen == shownScreen && drawn.equals(shownTexts)) return;
        System.out.println("[screen] " + screen.getClass().getSimpleName());
        for (String text : drawn) System.out.println("[screen]   " + text);
        shownScreen = screen;
        shownTexts = drawn;
    }

    /**
     * Draws the in-game HUD, then the toasts, as the game renders a frame; prints each text not drawn the second before
     * "[hud] TEXT". A part that calls OpenGL itself ends the frame with a note: LWJGL's OpenGL natives are left out (with
     * no GL context, a GL call would abort the JVM), so the call fails to link.
     */
    private void showHud() {
        if (client.field_1724 == null) return;
        List<String> drawn = drawn(context -> {
            try {
                client.field_1705.method_1753(context, 1.0F);
                client.method_1566().method_1996(context);
            } catch (LinkageError openGl) {
                System.out.println("[hud] frame cut short: " + openGl);
            }
        }, false);
        for (String text : drawn) if (!hudTexts.contains(text)) System.out.println("[hud] " + text);
        hudTexts = Set.copyOf(drawn);
    }

    /**
     * The distinct texts that the drawing draws (with "  @ X,Y", the middle of each, when at is true). Glyphs drawn one
     * by one along a line (as the mod's text fields draw) are joined into their text.
     */
    static List<String> drawn(java.util.function.Consumer<class_332> drawing, boolean at) {
        List<DrawnRun> runs = new ArrayList<>();
        class_332.drawnTextSink = (text, x, y) -> {
            DrawnRun last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
            boolean glyph = text.codePointCount(0, text.length()) == 1;
            if (glyph && last != null && last.glyphs && last.y == y && x > last.lastX && x - last.lastX <= 14) {
                last.text.append(text);
                last.lastX = x;
            } else {
                runs.add(new DrawnRun(new StringBuilder(text), x, x, y, glyph));
            }
        };
        try {
            drawing.accept(new class_332(class_310.method_1551(), class_4597.method_22991(new class_287(256))));
        } finally {
            class_332.drawnTextSink = null;
        }
        Set<String> texts = new LinkedHashSet<>();
        for (DrawnRun run : runs) {
            String text = run.text.toString().strip();
            if (!text.isEmpty()) texts.add(at ? text + "  @ " + (run.firstX + run.lastX) / 2 + "," + run.y : text);
        }
        return List.copyOf(texts);
    }

    /** A drawn text, or glyphs drawn one after another along a line: the first and last middles' x, the line's y. */
    private static final class DrawnRun {
        final StringBuilder text;
        final int firstX;
        int lastX;
        final int y;
        final boolean glyphs;

        DrawnRun(StringBuilder text, int firstX, int lastX, int y, boolean glyphs) {
            this.text = text;
            this.firstX = firstX;
            this.lastX = lastX;
            this.y = y;
            this.glyphs = glyphs;
        }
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
