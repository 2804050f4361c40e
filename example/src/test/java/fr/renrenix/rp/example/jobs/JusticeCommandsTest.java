/*
 * Runs justice commands once against Bob, seeded with player code 42, and checks the replies,
 * Bob's notifications and the saved justice.json. The trial, sentence and capture follow each
 * other in the script, so the /casier lookup after them shows trial 1 with its "Amende" sentence.
 * Only Bob is seeded, so code 43 matches nobody online.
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

/** Wanted notices, bounties, trials and sentences, criminal records and prisons, on Bob (code 0042). */
class JusticeCommandsTest {
    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void play() throws Exception {
        // Only Bob gets a file; the playerCode field is spliced in where substring(1) removed the
        // opening brace.
        RunDirs.seed(runDir, RunDirs.profile("Bob"), "{\"playerCode\":42," + RunDirs.character("Bob").substring(1));
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "/wanted add 42 or 5 Vol de pain",
                "/wanted",
                "/wanted remove 42",
                "/wanted remove 43",
                "Bob: /wanted add 42 or 5 x",
                "/bounty set 42 or 2",
                "/bounty set 42 3",
                "/amende 42 5",
                "/fine 42 7",
                "/justice proces 42 Vol",
                "/justice peine 42 Amende",
                "/justice capture 42 Prison Nord",
                "/casier 42",
                "/setprison Nord c1 0 60 0 3 63 3",
                "/prison list");
    }

    @Test
    void wantedNotices() {
        // Adding a notice also tells Bob, who is named by his code.
        assertTrue(session.after("/wanted add 42 or 5 Vol de pain").contains("[to Bob] ✖ Vous êtes recherché : Vol de pain"));
        assertTrue(session.after("/wanted").contains("Code 0042 - Bob Test - Recherché"));
        assertTrue(session.after("/wanted remove 42").contains("✔ Avis de recherche retiré pour le code 0042."));
        // Removal looks up online players by code, and no one has 43.
        assertTrue(session.after("/wanted remove 43").contains("✖ Aucun joueur en ligne avec ce code."));
        // Bob cannot issue a notice; his attempt fails at argument parsing.
        assertTrue(session.after("Bob: /wanted add 42 or 5 x").contains("[to Bob] Incorrect argument for command"));
    }

    @Test
    void bountyTrialSentenceCapture() throws Exception {
        assertTrue(session.after("/bounty set 42 or 2").contains("◈ Prime définie pour le code 0042 : 2 pièces d'or astrakaniennes."));
        assertTrue(session.after("/justice proces 42 Vol").contains("✔ Procès ouvert pour le code 0042."));
        assertTrue(session.after("/justice peine 42 Amende").contains("[to Bob] ✖ Peine prononcée : Amende"));
        assertTrue(session.after("/justice capture 42 Prison Nord").contains("✔ Capture signalée pour le code 0042."));
        String record = session.after("/casier 42");
        assertTrue(record.contains("Procès 1") && record.contains("Peine : Amende"), record);
        assertTrue(Files.readString(runDir.resolve("world/renrenix-rp/justice.json")).contains("Amende"));
    }

    @Test
    void bareAmountsSetBountiesAndFines() {
        // A bounty with no coin type is still set in gold coins, while both /amende and /fine with
        // a bare amount are in values.
        session.has("/bounty set 42 3", "◈ Prime définie pour le code 0042 : 3 pièces d'or astrakaniennes.");
        session.has("/amende 42 5", "◈ Amende émise au code 0042 : 5 valeurs astrakaniennes.");
        session.has("/fine 42 7", "◈ Amende émise au code 0042 : 7 valeurs astrakaniennes.");
    }

    @Test
    void prisons() {
        // The corners 0 60 0 and 3 63 3 are kept as given and listed under prison Nord, cell c1.
        assertTrue(session.after("/setprison Nord c1 0 60 0 3 63 3").contains("✔ Cellule créée : Nord · c1 · [0 60 0] à [3 63 3]"));
        assertTrue(session.after("/prison list").contains("ℹ Nord · c1 · [0 60 0] à [3 63 3]"));
    }
}
