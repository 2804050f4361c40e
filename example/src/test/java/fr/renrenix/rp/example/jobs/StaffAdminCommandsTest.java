/*
 * Runs one scripted session with Alice and Bob through mutes, lives, the respawn point, mine
 * volumes, character reset and the rescue NPC's jobs. It then checks the replies for each script
 * line and the JSON files saved under world/renrenix-rp. Nothing is written before the session, so
 * Bob has no created character. The session runs once in run and every test only reads from it.
 * The script order fixes what each test sees, such as Bob's lives after a removal and then an
 * addition.
 */
package fr.renrenix.rp.example.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.example.ExampleSession;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Moderation and character administration: /mute, /vies, /setpointrespawn, /mine, /reset, /metierssecours. */
class StaffAdminCommandsTest {
    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void run() throws Exception {
        // Order matters: the mute is listed before /unmute lifts it, lives go from 3 to 1 to 2,
        // and mine zone #1 must exist before etat, taux and liste.
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "/mute Bob textuel 30m", "/mutelist", "/mute Bob bidon 30m", "/mute Bob vocal jamais",
                "/unmute Bob", "/unmute Zed", "Bob: /mutelist",
                "/setpointrespawn 1 65 2", "Bob: /vies", "/vies retirer Bob 2", "/vies ajouter Bob", "/vies voir Bob",
                "Bob: /vies voir Alice",
                "/mine", "/mine aide", "/aide mine minerais", "/mine creer test 0 60 0 2 62 2 300", "/mine etat 1",
                "/mine taux 1 minecraft:iron_ore 5", "/mine liste", "/mine regenerer 7", "Bob: /mine",
                "/reset personnage Bob", "/resetpersonnage confirmer abc", "/resetpersonnage annuler abc",
                "Bob: /reset personnage Alice",
                "/metierssecours", "/metierssecours desactiver mage", "/metierssecours activer inconnu");
        // The transcript is the failure message, so a failed exit shows all output.
        assertEquals(0, session.exitCode, session.output);
    }

    @Test
    void muteIsSavedListedAndLifted() {
        // Both the staff member and the muted player get a reply.
        session.has("/mute Bob textuel 30m", "[to Alice] ✔ Bob est muet textuellement pendant 30m.",
                "[to Bob] ⚠ Vous êtes muet textuellement pendant 30m.");
        // One mute fits on a single page; an entry gives name, a UUID in parentheses, type and
        // duration.
        session.has("/mutelist", "Mutes actifs · page 1/1", "Bob (faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b) : textuel 30m");
        session.has("/unmute Bob", "Mute vocal et textuel retiré pour Bob.", "[to Bob] ✔ Votre mute vocal et textuel a été retiré.");
        // Zed has no active mute, so nothing is lifted.
        session.has("/unmute Zed", "✖ Aucun mute actif pour ce joueur.");
        session.has("Bob: /mutelist", "[to Bob] Unknown command");
    }

    @Test
    void muteRefusesBadTypeAndDuration() {
        session.has("/mute Bob bidon 30m", "✖ Type invalide. Utilisez vocal, textuel ou les_deux.");
        // jamais is not a duration; only the listed units up to 365 days are accepted.
        session.has("/mute Bob vocal jamais", "✖ Durée invalide. Utilisez s, m, h, j ou d (maximum 365j).");
    }

    @Test
    void livesAreShownChangedAndRespawnPointSaved() throws Exception {
        session.has("/setpointrespawn 1 65 2", "Point de réapparition des vies défini en 1 65 2 dans minecraft:overworld.");
        // Bob starts with the full 3 of 3 lives.
        session.has("Bob: /vies", "[to Bob] ℹ Bob possède 3/3 vies pour son personnage.");
        // 3 - 2 leaves 1/3, and Bob is told his new count.
        session.has("/vies retirer Bob 2", "2 vie(s) retirée(s) à Bob : 1/3.", "[to Bob] ℹ Vos vies : 1/3.");
        // Without a count one life is added: 1 + 1 gives 2/3.
        session.has("/vies ajouter Bob", "1 vie(s) ajoutée(s) à Bob : 2/3.");
        session.has("/vies voir Bob", "Bob possède 2/3 vies");
        // Bob may see his own lives but not name another player, hence an argument error.
        session.has("Bob: /vies voir Alice", "[to Bob] Incorrect argument for command");
        String saved = Files.readString(runDir.resolve("world/renrenix-rp/death_lives.json"));
        // The saved file keeps the respawn point's x of 1 and z of 2.
        assertTrue(saved.contains("\"x\": 1") && saved.contains("\"z\": 2"), saved);
    }

    @Test
    void mineVolumeIsCreatedAndHelpAliasesWork() throws Exception {
        session.has("/mine", "/mine creer nom x1 y1 z1 x2 y2 z2 secondes");
        session.has("/mine aide", "Configurer une mine — parcours", "/aide mine creation");
        session.has("/aide mine minerais", "Configurer une mine — minerais", "/mine taux 1 minecraft:iron_ore 5");
        session.has("/mine creer test 0 60 0 2 62 2 300", "✔ #1 : Volume créé : test.");
        // Corners 0 60 0 and 2 62 2 are inclusive, so 3 × 3 × 3 = 27 blocks; the last creation
        // argument, 300, is the regeneration period in seconds.
        session.has("/mine etat 1", "#1 test — 27 blocs — actif — régénération 300 s");
        session.has("/mine liste", "#1 test — active — minecraft:overworld — 0 60 0 -> 2 62 2");
        // No zone #7 exists.
        session.has("/mine regenerer 7", "✖ Zone inconnue : 7.");
        session.has("Bob: /mine", "[to Bob] Unknown command");
        assertTrue(Files.readString(runDir.resolve("world/renrenix-rp/mines/zones.json")).contains("\"name\": \"test\""));
    }

    @Test
    void characterResetIsAdministratorOnlyAndNeedsAPendingRequest() {
        // Bob never had a character, so nothing is erased, yet his creation path is re-armed.
        session.has("/reset personnage Bob", "Aucun personnage existant n'a été effacé pour Bob",
                "[to Bob] ℹ Votre parcours de création a été réarmé");
        // No reset request is pending, so neither confirming nor cancelling with abc does
        // anything.
        session.has("/resetpersonnage confirmer abc", "✖ Aucune réinitialisation n'est en attente.");
        session.has("/resetpersonnage annuler abc", "✖ Aucune réinitialisation n'est en attente.");
        session.has("Bob: /reset personnage Alice", "[to Bob] Unknown command");
    }

    @Test
    void rescueJobsAreListedAndSwitched() throws Exception {
        // Each job line gives its display name, its id and its state.
        session.has("/metierssecours", "Métiers du PNJ de secours", "Mage · mage · activé");
        session.has("/metierssecours desactiver mage", "Mage n’est plus proposé par le PNJ de secours.");
        session.has("/metierssecours activer inconnu", "✖ Métier inconnu. /metierssecours liste");
        // desactiver mage is saved as "mage": false.
        assertTrue(Files.readString(runDir.resolve("world/renrenix-rp/guild-rescue-jobs.json")).contains("\"mage\": false"));
    }
}
