/*
 * Seeds Bob's character profile and a quest file before the server starts, then plays a command
 * script in which Bob takes and hands in quests and Alice validates them. Alice has no character,
 * which the first check relies on. Quest 2 needs a dungeon proof, so the script first creates a
 * dungeon, sets its proof item and completes it for Bob's code. Only after that does Bob take and
 * hand in quest 2. All checks read the one stored session, so each expected reply depends on where
 * its line falls in the script.
 */
package fr.renrenix.rp.example.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.example.ExampleSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /quest: Bob (character created, guild card) takes and hands in a seeded quest, Alice validates it. */
class QuestCommandsTest {
    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void play() throws Exception {
        // The profile is the shared character JSON with its opening brace dropped by substring(1),
        // so the "{\"playerCode\":42," prefix reopens the object with Bob's code. Quest 2 needs
        // one "donjon" proof, and nextQuestId continues after the two seeded ids.
        RunDirs.seed(runDir, RunDirs.profile("Bob"), "{\"playerCode\":42," + RunDirs.character("Bob").substring(1),
                "world/renrenix-rp/quests.json", "{\"quests\":[{\"id\":1,\"title\":\"Chasse aux rats\",\"maxRankGap\":3},"
                        + "{\"id\":2,\"type\":\"donjon\",\"title\":\"Boss de la crypte\",\"proof\":\"donjon\",\"proofAmount\":1,\"maxRankGap\":3}],\"nextQuestId\":3}");
        // "/donjon complete 42 1" targets player code 42, which is Bob's seeded code. That gives
        // him the proof before he hands in quest 2.
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "/quest",
                "Bob: /quest",
                "Bob: /quest prendre 1",
                "Bob: /quest prendre 01",
                "Bob: /quest prendre 9",
                "Bob: /quest remettre 1",
                "Bob: /quest attente",
                "/quest attente",
                "/quest valider Bob 1",
                "Bob: /quest abandonner 1",
                "/donjon create Crypte",
                "/donjon setobjet 1 1 Preuve de la crypte",
                "/donjon complete 42 1",
                "Bob: /quest prendre 2",
                "Bob: /quest remettre 2",
                "/quest valider Bob 2");
    }

    @Test
    void questBoardListsForCreatedCharactersOnly() {
        assertTrue(session.after("/quest").contains("[to Alice] ✖ Vous devez d'abord créer votre personnage."));
        // Bob has a created character, so the board lists seeded quest 1 as available.
        assertTrue(session.after("Bob: /quest").contains("#1 Chasse aux rats [Chasse, rang G] — disponible"));
    }

    @Test
    void takeHandInValidate() throws Exception {
        assertTrue(session.after("Bob: /quest prendre 1").contains("[to Bob] ✔ Quête acceptée : Chasse aux rats"));
        assertTrue(session.after("Bob: /quest remettre 1").contains("Quête remise à la Guilde. Attendez la validation."));
        assertTrue(session.after("/quest attente").contains("Quêtes remises — 1"));
        assertTrue(session.after("/quest valider Bob 1").contains("[to Bob] ✔ Quête validée : Chasse aux rats"));
        // The saved quest file must record the validated state once Alice has validated quest 1.
        assertTrue(Files.readString(runDir.resolve("world/renrenix-rp/quests.json")).contains("\"validated\""));
    }

    /** The boss proof is taken at hand-in; validation does not ask for it again. */
    @Test
    void proofQuestValidatedAfterHandIn() {
        assertTrue(session.after("Bob: /quest remettre 2").contains("Quête remise à la Guilde. Attendez la validation."));
        assertTrue(session.after("/quest valider Bob 2").contains("[to Bob] ✔ Quête validée : Boss de la crypte"));
    }

    @Test
    void refusals() {
        // "01" resolves to the same quest as "1", which Bob has already accepted, so it is
        // refused.
        assertTrue(session.after("Bob: /quest prendre 01").contains("✖ Vous avez déjà accepté cette quête."));
        assertTrue(session.after("Bob: /quest prendre 9").contains("✖ Quête introuvable."));
        // The waiting list is a staff view; for Bob the argument is rejected outright.
        assertTrue(session.after("Bob: /quest attente").contains("[to Bob] Incorrect argument for command"));
        // Alice validated quest 1 earlier in the script, so Bob can no longer abandon it.
        assertTrue(session.after("Bob: /quest abandonner 1").contains("✖ Cette quête est déjà validée."));
    }
}
