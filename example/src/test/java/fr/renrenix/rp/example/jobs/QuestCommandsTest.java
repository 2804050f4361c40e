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
        RunDirs.seed(runDir, RunDirs.profile("Bob"), RunDirs.character("Bob"),
                "world/renrenix-rp/quests.json", "{\"quests\":[{\"id\":1,\"title\":\"Chasse aux rats\",\"maxRankGap\":3}],\"nextQuestId\":2}");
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
                "Bob: /quest abandonner 1");
    }

    @Test
    void questBoardListsForCreatedCharactersOnly() {
        assertTrue(session.after("/quest").contains("[to Alice] ✖ Vous devez d'abord créer votre personnage."));
        assertTrue(session.after("Bob: /quest").contains("#1 Chasse aux rats [Chasse, rang G] — disponible"));
    }

    @Test
    void takeHandInValidate() throws Exception {
        assertTrue(session.after("Bob: /quest prendre 1").contains("[to Bob] ✔ Quête acceptée : Chasse aux rats"));
        assertTrue(session.after("Bob: /quest remettre 1").contains("Quête remise à la Guilde. Attendez la validation."));
        assertTrue(session.after("/quest attente").contains("Quêtes remises — 1"));
        assertTrue(session.after("/quest valider Bob 1").contains("[to Bob] ✔ Quête validée : Chasse aux rats"));
        assertTrue(Files.readString(runDir.resolve("world/renrenix-rp/quests.json")).contains("\"validated\""));
    }

    @Test
    void refusals() {
        assertTrue(session.after("Bob: /quest prendre 01").contains("✖ Vous avez déjà accepté cette quête."));
        assertTrue(session.after("Bob: /quest prendre 9").contains("✖ Quête introuvable."));
        assertTrue(session.after("Bob: /quest attente").contains("[to Bob] Incorrect argument for command"));
        assertTrue(session.after("Bob: /quest abandonner 1").contains("✖ Cette quête est déjà validée."));
    }
}
