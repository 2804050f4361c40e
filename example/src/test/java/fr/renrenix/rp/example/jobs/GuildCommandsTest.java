/*
 * Runs /miniguilde commands once on a server with Alice and Bob, seeded with codes 7 and 42, and
 * checks the replies. Chiefs and members are named by player code: "create 42" makes Bob's
 * character chief, shown as 0042, and "member add 1 7" adds Alice to guild #1 with the role
 * "Membre". Deletion needs the word "confirmer" and runs last, so the earlier lookups still find
 * guild #1.
 */
package fr.renrenix.rp.example.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.example.ExampleSession;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /miniguilde: staff creation with a chief by code, listing, members, deletion; a rank-G player cannot found one. */
class GuildCommandsTest {
    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void play() throws Exception {
        RunDirs.seed(runDir,
                RunDirs.profile("Bob"), "{\"playerCode\":42," + RunDirs.character("Bob").substring(1),
                RunDirs.profile("Alice"), "{\"playerCode\":7," + RunDirs.character("Alice").substring(1));
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "/miniguilde",
                "/miniguilde create 42 Les Loups",
                "/miniguilde list",
                "/miniguilde info 1",
                "/miniguilde member add 1 7 Membre",
                "Bob: /miniguilde fonder Les Ours",
                "Bob: /miniguilde create 42 Les Ours",
                "/miniguilde announce 9 Bonjour",
                "/miniguilde delete 1 confirmer");
    }

    @Test
    void createListAndInspect() {
        assertTrue(session.after("/miniguilde").contains("ℹ Aucune miniguilde trouvée."));
        assertTrue(session.after("/miniguilde create 42 Les Loups").contains("✔ Miniguilde créée : #1 - Les Loups - Chef 0042"));
        assertTrue(session.after("/miniguilde list").contains("#1 - Les Loups - Chef 0042"));
        assertTrue(session.after("/miniguilde info 1").contains("Membres : Bob Test - (0042) - Chef"));
    }

    @Test
    void addMemberAndDelete() {
        assertTrue(session.after("/miniguilde member add 1 7 Membre").contains("✔ Membre ajouté à Les Loups : Alice Test - (0007) - Membre."));
        assertTrue(session.after("/miniguilde delete 1 confirmer").contains("✔ Miniguilde supprimée : ID 1."));
    }

    @Test
    void refusals() {
        // Bob's own founding is refused because his rank is below D, while the staff form with a
        // chief code fails for him as a wrong argument.
        assertTrue(session.after("Bob: /miniguilde fonder Les Ours").contains("✖ La fondation normale d'une mini-guilde demande le rang D minimum."));
        assertTrue(session.after("Bob: /miniguilde create 42 Les Ours").contains("[to Bob] Incorrect argument for command"));
        // Guild 9 does not exist, so the announcement is refused.
        assertTrue(session.after("/miniguilde announce 9 Bonjour").contains("✖ Miniguilde introuvable."));
    }
}
