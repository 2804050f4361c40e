package fr.renrenix.rp.example;

import com.google.gson.JsonObject;
import fr.renrenix.rp.client.ui.engine.layout.UiBox;
import fr.renrenix.rp.client.ui.engine.screen.HtmlScreen;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_437;
import net.minecraft.server.MinecraftServer;

/**
 * A single-player session run in this JVM inside the example's mixin class loader (CLIENT side, the stand-in client
 * present), begun behind the install check: the preLaunch stage is not run, the session starts at main, then client,
 * as if it had passed, in a new game folder whose options.txt binds the ultimate skill's key to Y. Alice (operator, on
 * the client) and Bob (plain player) join. One session per test JVM, started
 * on first use and shared by the test classes: their lines use distinct names and values.
 * From a test: {@link #type} feeds a typed line (GameSession's formats) and returns what was printed for it;
 * {@link #inside} runs a static method(ClientSession) of a test class loaded through the game loader, where the
 * instance gives the live server, client and player.
 */
public final class ClientSession {
    private static Object session;
    private final GameSession game;
    private String started = "";

    private ClientSession(GameSession game) {
        this.game = game;
    }

    // ---- from the tests

    /** Types the line (as GameSession reads it), one second passes; what was printed for it. */
    public static String type(String line) {
        return (String) call(null, "line", line);
    }

    /**
     * Plays the lines as the start reads its input (GameSession.play): until their end or the game's stop (a halted
     * server, the client's "Quitter"), then the server stops and the session ends; what was printed, then "exit CODE".
     * The session's last step: nothing can be typed after it.
     */
    public static String play(String lines) {
        return (String) call(null, "played", lines);
    }

    /** Runs the static method(ClientSession) of the test class, loaded through the game loader; what it returns. */
    public static Object inside(Class<?> testClass, String method) {
        return call(testClass.getName(), method, null);
    }

    /** Runs the static method(ClientSession, String) of the test class inside the game loader with the argument. */
    public static Object inside(Class<?> testClass, String method, String argument) {
        return call(testClass.getName(), method, argument);
    }

    private static synchronized Object call(String className, String method, String argument) {
        try {
            if (session == null) {
                java.nio.file.Path runDir = Files.createTempDirectory("client-session");
                System.setProperty("renrenix.runDir", runDir.toString());
                // The player's controls, as the game's options screen saves them: the ultimate skill on Y.
                Files.writeString(runDir.resolve("options.txt"), "key_key.renrenix_rp.skill_ultimate:key.keyboard.y\n");
                JsonObject modJson = SinglePlayerExample.launch("fr/renrenix/rp/example/ClientSession.class");
                session = SinglePlayerExample.gameLoader().loadClass(ClientSession.class.getName())
                        .getMethod("begin", JsonObject.class).invoke(null, modJson);
            }
            Thread.currentThread().setContextClassLoader(SinglePlayerExample.gameLoader());
            if (className == null) return session.getClass().getMethod(method, String.class).invoke(session, argument);
            Class<?> test = Class.forName(className, true, SinglePlayerExample.gameLoader());
            Method run = argument == null ? test.getDeclaredMethod(method, session.getClass()) : test.getDeclaredMethod(method, session.getClass(), String.class);
            run.setAccessible(true);
            return argument == null ? run.invoke(null, session) : run.invoke(null, session, argument);
        } catch (InvocationTargetException failure) {
            if (failure.getCause() instanceof Error error) throw error;
            throw failure.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(failure.getCause());
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    // ---- inside the game loader

    /** The session behind the install check: GameSession from its main stage on, Alice and Bob joined. */
    public static ClientSession begin(JsonObject modJson) {
        GameSession game = new GameSession();
        ClientSession session = new ClientSession(game);
        session.started = session.printed(() -> {
            if (!game.start(modJson, false, List.of("Alice", "Bob"), new LinkedHashMap<>())) throw new IllegalStateException("an entry point failed");
        });
        return session;
    }

    /** What the session's start printed (the entry points, the logins). */
    public String started() {
        return started;
    }

    public MinecraftServer server() {
        return game.server;
    }

    public class_310 client() {
        return game.client;
    }

    /** Alice's server side now (a respawn makes a new one on her connection; her client is client().field_1724). */
    public class_3222 player() {
        return game.players.get(0).field_13987.field_14140;
    }

    public class_3222 player(String name) {
        return game.server.method_3760().method_14566(name);
    }

    /** Types the line, one second passes; what was printed for it (also echoed). */
    public String line(String typed) {
        return printed(() -> game.type(typed));
    }

    /** Plays the lines to the session's end (GameSession.play); what was printed, then "exit CODE". */
    public String played(String lines) {
        int[] code = new int[1];
        return printed(() -> {
            try {
                code[0] = game.play(new java.io.BufferedReader(new java.io.StringReader(lines)));
            } catch (java.io.IOException unreadable) {
                throw new java.io.UncheckedIOException(unreadable);
            }
        }) + "exit " + code[0];
    }

    /** One second passes (20 server and client ticks, the client's screen shown if it changed); what was printed. */
    public String second() {
        return printed(game::tick);
    }

    /** What the action printed (also echoed). */
    public String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString(StandardCharsets.UTF_8);
        out.print(printed);
        return printed;
    }

    /**
     * Clicks the middle of the open HTML screen's element with this id (or "action:NAME": the element firing that
     * action) (as "!click X Y"), scrolled into view; screens
     * animate on the clock, so first the screen is ticked and rendered for 0.3 s, and on until the element is laid out
     * with a size (2 s at most). What was printed.
     */
    public String click(String id) {
        long start = System.currentTimeMillis();
        while (true) {
            String shown = screen();
            UiBox box = box(id);
            long waited = System.currentTimeMillis() - start;
            if (box != null && waited >= 300) {
                HtmlScreen html = (HtmlScreen) game.client.field_1755;
                if (html.scrollManager().reveal(box.element())) screen();
                box = box(id);
                double y = box.y() + html.scrollManager().paintOffsetY(box) + box.height() / 2;
                return line("!click " + (box.x() + box.width() / 2) + " " + y);
            }
            if (waited > 2000) throw new AssertionError("no element #" + id + " laid out on " + shown);
            try {
                Thread.sleep(50);
            } catch (InterruptedException interrupted) {
                throw new IllegalStateException(interrupted);
            }
            if (game.client.field_1755 != null) game.client.field_1755.method_25393();
        }
    }

    /**
     * Clicks the text on the open screen where it is printed ("[screen]   TEXT  @ X,Y": "!click X Y"), as a reader of
     * the printed lines does: screens animate on the clock, so the click waits until the text has been printed at the
     * same place for 0.3 s; a text not printed in the window (below it) is scrolled to ("!scroll -5" in the window's
     * middle), 6 s at most. What was printed.
     */
    public String clickText(String text) {
        StringBuilder printed = new StringBuilder();
        long start = System.currentTimeMillis();
        String at = null;
        long since = start;
        while (true) {
            String shown = screen();
            String found = shown.lines().filter(line -> line.startsWith(text + "  @ ")).map(line -> line.substring(text.length() + 4))
                    .filter(xy -> Integer.parseInt(xy.split(",")[1]) < 480).findFirst().orElse(null); // in the 854x480 window
            long now = System.currentTimeMillis();
            if (!java.util.Objects.equals(found, at)) {
                at = found;
                since = now;
            } else if (now - since >= 300) {
                if (found != null) return printed.append(line("!click " + found.replace(',', ' '))).toString();
                printed.append(line("!scroll -5 427 240"));
                since = System.currentTimeMillis();
            }
            if (now - start > 6000) throw new AssertionError("no text \"" + text + "\" held in place on " + shown);
            try {
                Thread.sleep(50);
            } catch (InterruptedException interrupted) {
                throw new IllegalStateException(interrupted);
            }
            if (game.client.field_1755 != null) game.client.field_1755.method_25393();
        }
    }

    private UiBox box(String id) {
        if (!(game.client.field_1755 instanceof HtmlScreen html) || html.layout() == null) return null;
        return html.layout().boxes().stream()
                .filter(candidate -> candidate.element() != null && candidate.width() > 0 && (id.startsWith("action:")
                        ? id.substring(7).equals(candidate.element().attribute("action")) : id.equals(candidate.element().id())))
                .findFirst().orElse(null);
    }

    /** The open screen's class and the texts drawn when it renders now (with "  @ X,Y"), as GameSession prints them; "" when none is open. */
    public String screen() {
        class_437 screen = game.client.field_1755;
        if (screen == null) return "";
        return "[screen] " + screen.getClass().getSimpleName() + "\n" + String.join("\n", GameSession.drawn(context -> screen.method_25394(context, 0, 0, 1.0F), true));
    }
}
