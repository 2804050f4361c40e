// The game's part of the start example (SinglePlayerExample sets up the loader's part and runs this class inside its
// class loader, so that the mod's mixins apply to the game and to the mod). Single player: the server and the first
// player's client side by side in one process, as the integrated server runs them; with --server, a dedicated
// server alone.
// - The entry points of fabric.mod.json are created and run as the loader does: preLaunch, then main, then client
//   (each class created once, in the order the file lists them; no client on a dedicated server). The voicechat
//   entry point belongs to the voice chat mod, which is absent, so it is not run.
// - The stand-in server starts in run/ (or -Drenrenix.runDir): commands registered, SERVER_STARTING,
//   SERVER_STARTED; the players named on the command line join, the first one an operator of level 4 playing on
//   the stand-in client, the others plain players. Each line of standard input is then what someone types:
//     NAME: /command args   a command of that player (a line without "NAME:" is the first player's)
//     NAME: text            a chat message of that player
//     !click X Y, !key NAME, !type TEXT, !scroll AMOUNT [X Y], !close   mouse, wheel, key and text input to the first
//                                                player's open screen (!key with no screen open: the key as the game's
//                                                keyboard takes it, held for the second: its key binding, Escape the menu)
//   Between lines the server and the client tick for one second (20 ticks). The stand-ins print what a player
//   receives ("[to NAME] text") and each packet sent to a client ("[packet to NAME] channel"); this class prints
//   the screen the client shows ("[screen] ClassName" and the texts drawn on it, each with where: "  @ X,Y") and the
//   new texts of the in-game HUD and toasts ("[hud] text") at the end of each second.
// - At the end of input the server stops (SERVER_STOPPING, the players leave, the worlds are saved,
//   SERVER_STOPPED). An entry point that fails stops the start with code 1, as the loader would.
package fr.renrenix.rp.example;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import net.minecraft.class_3218;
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

        String line;
        while ((line = input.readLine()) != null) {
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
        // The game makes its options after the client entry points: options.txt's key_ lines bind the keys (the mod's too).
        if (!dedicated) client.field_1690.method_1636();
        // The voicechat entry point is read by the voice chat mod, which is not loaded.
        if (entrypoints.has("voicechat") && !StandInLoader.INSTANCE.isModLoaded("voicechat")) {
            System.out.println("[loader] voicechat entry point not run: the voicechat mod is absent");
        }
        if (!dedicated) StandInHooks.startClient(client);
        server = new MinecraftServer(StandInLoader.INSTANCE.getGameDir(), dedicated, class_5455.field_40585);
        StandInHooks.registerCommands(server.method_3734().method_9235(), server.commandRegistryAccess());
        StandInHooks.startServer(server);
        for (String name : names) join(name);
        tick();
        return true;
    }

    /** A typed line, then one second. */
    void type(String line) {
        System.out.println("> " + line);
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

    /** The player joins with an offline UUID; the first one is an operator and plays on the client. */
    private void join(String name) {
        boolean host = players.isEmpty();
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_3222 player = server.method_3760().join(name, uuid, host ? 4 : 0);
        players.add(player);
        if (host && client != null) {
            class_634 handler = new class_634(client, player.method_7334());
            handler.commandSink = this::clientCommand;
            handler.chatSink = text -> chat(player, text);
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
        List<class_3218> worlds = new ArrayList<>();
        server.method_3738().forEach(worlds::add);
        for (int i = 0; i < TICKS_BETWEEN_LINES; i++) {
            server.method_3748(() -> true);
            StandInHooks.tickServer(server, worlds.toArray(new class_3218[0]));
            if (client == null) continue;
            StandInHooks.tickClient(client);
            if (client.field_1755 != null) client.field_1755.method_25393();
        }
        if (client != null) frame();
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
            default -> System.out.println("[example] unknown input " + words[0] + " (!click X Y, !key NAME, !type TEXT, !scroll AMOUNT [X Y], !close)");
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
     * "[hud] TEXT". A part that calls OpenGL itself (absent here: no native library) ends the frame with a note.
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

    /** As the integrated server stops: SERVER_STOPPING, every player leaves, the worlds are saved, SERVER_STOPPED. */
    void stop() {
        if (client != null && client.field_1755 != null) client.method_1507(null);
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        if (client != null) StandInHooks.playerLeft();
        for (class_3222 player : players.subList(client != null ? 1 : 0, players.size())) {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
        }
        server.method_3782();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        if (client != null) StandInHooks.stopClient(client);
    }
}
