/*
 * Drives one shared client session from typed lines: ClientSession.type and
 * ClientKeysAndHudTest.steps send keys, commands and clicks, and each returns what they printed,
 * while ClientSession.inside runs one of the static methods at the bottom inside the game loader,
 * passing the session first. Every test starts its steps with !close and most close their screen
 * again, so no screen carries over into the next test. Tests without @Order get JUnit's default
 * order value, which is below Integer.MAX_VALUE, so the quit test always runs last.
 */
package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.example.ClientSession;
import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.notifications.GameplayNotice;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Issue 18: what a user drives through the single-player start's typed lines: the game's keys with no screen open
 * (Escape, T, E), the HUD printed each second ("[hud] text"), the mouse wheel over a long view ("!scroll"), and
 * the commands of a message's click events printed after it ("[→ /command]"). The last test quits the game, which ends
 * the session.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientStartInputTest {
    /** Alice made an adventurer as HtmlScreensTest does (clicking the creation screen's texts where they are printed). */
    @BeforeAll
    static void adventurer() {
        // Runs once before any test, so every step acts as a player who already has a character.
        ClientSession.inside(HtmlScreensTest.class, "adventurer");
    }

    @Test
    void escapeOpensTheGameMenuWhoseOptionsButtonOpensTheOptions() {
        String menu = ClientKeysAndHudTest.steps("!close; !key ESCAPE");
        // inside returns Object, so its result is cast to read the printed text.
        String options = (String) ClientSession.inside(ClientStartInputTest.class, "clickText", "Options");
        // Typed before the asserts so that a failed assert still leaves no screen open.
        ClientSession.type("!close");
        // Each button of a printed screen is listed as "label  @ x,y", which is where clickText
        // found "Options".
        assertTrue(menu.contains("[screen] RenrenixPauseHtmlScreen\n") && menu.contains("[screen]   Options  @ "), menu);
        assertTrue(options.contains("[screen] RenrenixOptionsHtmlScreen"), options);
    }

    @Test
    void chatKeyOpensTheChatAndEnterSendsTheTypedLine() {
        String opened = ClientKeysAndHudTest.steps("!close; !key T");
        String sent = ClientKeysAndHudTest.steps("!type bonjour tout le monde; !key ENTER");
        assertTrue(opened.contains("[screen] class_408"), opened);
        // No !close follows because sending the line closes the chat by itself, as the "closed"
        // line shows.
        assertTrue(sent.contains("bonjour tout le monde") && sent.contains("[screen] closed"), sent);
    }

    @Test
    void commandSentFromTheChatLeavesTheScreenItOpensOpen() {
        String sent = ClientKeysAndHudTest.steps("!close; !key T; !type /calendrier; !key ENTER");
        String open = (String) ClientSession.inside(HtmlScreensTest.class, "screen");
        ClientSession.type("!close");
        // The chat's own "closed" line must not be the last thing printed, because the command
        // opened the calendar screen in its place.
        assertTrue(sent.contains("[packet to Alice] renrenix_rp:open_calendar_menu") && !sent.endsWith("[screen] closed\n"), sent);
        assertTrue(open.startsWith("[screen] CalendarMenuHtmlScreen\n"), open);
    }

    @Test
    void npcAnswerInTheHiddenRpTabIsPrintedOnceTheTabIsShown() {
        // The greeting's answer goes to the RP chat tab, which is hidden while the chat is shut.
        ClientKeysAndHudTest.steps("!close; /pnj create garde Garde Epsilon; !use Garde Epsilon");
        String greeted = (String) ClientSession.inside(ClientStartInputTest.class, "clickText", "Saluer");
        ClientKeysAndHudTest.steps("!close; !key T");
        String rp = (String) ClientSession.inside(ClientStartInputTest.class, "clickText", "RP");
        String hrp = (String) ClientSession.inside(ClientStartInputTest.class, "clickText", "HRP");
        ClientSession.type("!close");
        // The answer must be missing from the greeting click's output and appear only once the RP
        // tab is clicked.
        assertTrue(!greeted.contains("ℹ Garde Epsilon : ") && rp.contains("[to Alice] ℹ Garde Epsilon : "), greeted + rp);
        assertTrue(!hrp.contains("ℹ Garde Epsilon : "), hrp);
    }

    @Test
    void inventoryKeyOpensTheInventory() {
        String printed = ClientKeysAndHudTest.steps("!close; !key E");
        ClientSession.type("!close");
        assertTrue(printed.contains("[screen] class_490"), printed);
    }

    @Test
    void keyBoundInOptionsFileUsesTheUltimate() {
        String printed = ClientKeysAndHudTest.steps("!close; !key Y");
        assertTrue(printed.contains("[to Alice] ✖ Aucun ultime n'est équipé."), printed);
    }

    @Test
    void tabHeldDrawsThePlayerList() {
        String list = ClientKeysAndHudTest.steps("!close; !key TAB");
        // If "frame cut short" is missing, the list was drawn to its end.
        assertTrue(list.contains("[hud] Alice\n") && list.contains("[hud] Bob\n") && !list.contains("frame cut short"), list);
    }

    @Test
    void hudPrintsTheCombatDiagnosticOnceTurnedOn() {
        String on = ClientKeysAndHudTest.steps("!close; /competencesadmin debug on");
        // Turns the diagnostic back off before the assert, so later HUD output is not affected
        // even if the assert fails.
        ClientSession.type("/competencesadmin debug off");
        assertTrue(on.contains("[hud] Diagnostic administrateur · /competencesadmin debug off"), on);
    }

    @Test
    void wheelScrollsALongView() {
        String opened = ClientKeysAndHudTest.steps("!close; /aide");
        String scrolled = ClientSession.type("!scroll -5 427 240");
        ClientSession.type("!close");
        // Captures the y of the "Lire" button before and after the wheel moves; after scrolling it
        // may be negative. For example, a y of 300 before must drop to something like 180 after.
        Matcher before = Pattern.compile("\\[screen\\]   Lire  @ \\d+,(\\d+)\\n").matcher(opened);
        Matcher after = Pattern.compile("\\[screen\\]   Lire  @ \\d+,(-?\\d+)\\n").matcher(scrolled);
        assertTrue(before.find() && after.find() && Integer.parseInt(after.group(1)) < Integer.parseInt(before.group(1)), opened + scrolled);
    }

    @Test
    void clickCommandIsPrintedAfterTheMessage() {
        String asked = ClientSession.type("/reset personnage Alice");
        // Captures the whole cancel command, token included, so that typing it on the next line
        // clears the pending reset.
        Matcher cancel = Pattern.compile("\\[→ (/reset personnage annuler \\S+)\\]").matcher(asked);
        assertTrue(asked.contains("[CONFIRMER]") && asked.contains("[→ /reset personnage confirmer ") && cancel.find(), asked);
        String cancelled = ClientSession.type(cancel.group(1));
        assertTrue(cancelled.contains("[to Alice]"), cancelled);
    }

    @Test
    void gameplayNoticeIsShownAsAToast() {
        String printed = (String) ClientSession.inside(ClientStartInputTest.class, "notice");
        // The notice must appear as a HUD line and never as a chat line sent to Alice.
        assertTrue(printed.contains("[hud] ") && printed.contains("Avis alpha") && !printed.contains("[to Alice] Avis alpha"), printed);
    }

    @Test
    @Order(Integer.MAX_VALUE) // the session ends here
    void quitOnTheTitleScreenEndsTheSession() {
        ClientKeysAndHudTest.steps("!close; !key ESCAPE");
        ClientSession.inside(ClientStartInputTest.class, "clickText", "Se déconnecter");
        String title = ClientKeysAndHudTest.steps("!key TAB; !key ENTER");
        // Stores the Quitter button's coordinates for the click sent to the game later in this
        // test.
        Matcher quit = Pattern.compile("\\[screen\\]   Quitter  @ (\\d+),(\\d+)\\n").matcher(title);
        assertTrue(title.contains("[screen] RenrenixTitleHtmlScreen\n") && quit.find(), title);
        // The jobs panel, opened, stays put as the seconds pass; Escape closes it.
        String panel = ClientSession.inside(ClientStartInputTest.class, "clickText", "Métiers") + ClientSession.type("!wait 2");
        ClientSession.type("!key ESCAPE");
        // The Rejoindre button is printed once per second; a single distinct line means the panel
        // did not move.
        assertTrue(panel.lines().filter(line -> line.startsWith("[screen]   Rejoindre  @ ")).distinct().count() == 1, panel);
        // Nothing after the click may run: /calendrier must not be echoed, and the output must end
        // with the exit status 0.
        String played = ClientSession.play("!wait 1\n!click " + quit.group(1) + " " + quit.group(2) + "\n/calendrier\n");
        assertTrue(played.contains("> !click ") && !played.contains("> /calendrier") && played.endsWith("exit 0"), played);
        assertTrue(ClientSession.inside(ClientStartInputTest.class, "serverRunning").equals(false), played);
    }

    // ---- inside the game loader

    static boolean serverRunning(ClientSession session) {
        // Returns the value that quitOnTheTitleScreenEndsTheSession expects to be false once the
        // game has quit.
        return session.server().method_3806();
    }

    /** The server sends Alice a gameplay notice (as the mod's jobs do); what the second after it printed. */
    static String notice(ClientSession session) {
        // Captures what the send prints, then adds the next second's output, where the HUD toast
        // shows.
        return session.printed(() -> GameplayFeedback.send(session.player(), GameplayNotice.Kind.SUCCESS, "Avis alpha")) + session.second();
    }

    /** Clicks the text where the open screen prints it (ClientSession.clickText). */
    static String clickText(ClientSession session, String text) {
        // Lets the tests reach the session's clickText by name through ClientSession.inside.
        return session.clickText(text);
    }
}
