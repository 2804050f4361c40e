/*
 * Drives one scripted server session with two players, Alice and Bob, through the calendar, magic,
 * revive, district, armour, /renrenix and help commands. It then checks the text returned for each
 * script line and the JSON files written under the run directory. The session runs once in run
 * before any test, so every test reads the same transcript and files and none depends on another's
 * order. Lines prefixed "Bob: " are sent as Bob; the unprefixed ones are answered to Alice, who
 * can use the staff roots that Bob is refused.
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

/** The calendar, magic, revive, district, armour and /renrenix roots of RpCommands. */
class RpCommandsWorldTest {
    @TempDir
    static Path runDir;
    /**
     * Written once by run and only read by the tests.
     */
    static ExampleSession session;

    @BeforeAll
    static void run() throws Exception {
        // Script order matters. Bob's lines come first, while no event exists yet. Event ids #1 to
        // #3 follow the order of the add, royal and preset lines, so toggle 1, announce 2 and
        // delete 3 target Bal, Couronnement and Marché du Port.
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "Bob: /calendrier", "Bob: /calendrier setannee 5", "Bob: /calendrier event list",
                "Bob: /magie", "Bob: /revive", "Bob: /quartier", "Bob: /renrenix reload", "Bob: /armure",
                "Bob: /sorts", "Bob: /mana", "Bob: /maitrises",
                "/calendrier setdate 12 3 15", "/calendrier setdate 12 3 31", "/calendrier setsaison hiver", "/calendrier setsaison mousson",
                "/calendrier setlune Demi-Lune", "/calendrier setlune Lune rouge", "/calendrier setheure 18 30",
                "/calendrier meteo pluie", "/calendrier meteo neige",
                "/calendrier event add 4 10 20 0 Bal Grand bal au chateau",
                "/calendrier event royal 5 1 12 0 Couronnement Le roi est couronne",
                "/calendrier event preset marche 6 2 9 0", "/calendrier event preset licorne 6 2 9 0",
                "/calendrier event list", "/calendrier event toggle 1 false", "/calendrier event announce 2",
                "/calendrier event delete 3", "/calendrier event delete 9",
                "/magie", "/magie profil Bob", "/magie giverang Bob apprenti", "/magie givesort Bob boule_de_feu",
                "/magie catalogue feu novice", "/magie info inconnu", "/magie pnj creer Merlin", "/magie pnj liste", "/magie element feu",
                "/revive Bob", "/quartier", "/quartier create G 0 Bas quartier", "/quartier create Z 0 Bas quartier", "/quartier mode 99 strict",
                "/renrenix reload", "/renrenix content quest inconnu", "/renrenix sauvegarde creer Test",
                "/renrenix sauvegarde restaurer nope", "/renrenix metier differer 9998 mage", "/renrenix metier liste",
                "/armure", "/aide");
        // The whole transcript is the failure message, so a non-zero exit shows everything the
        // session printed.
        assertEquals(0, session.exitCode, session.output);
    }

    private static void assertAfter(String line, String expected) {
        // A substring check, so other text printed for the same line is ignored; on failure the
        // message shows the script line and all the text returned for it.
        assertTrue(session.after(line).contains(expected), line + " ->\n" + session.after(line));
    }

    @Test
    void plainPlayerIsRefusedStaffRoots() {
        // Each staff root is hidden from a plain player, so Bob gets the generic unknown-command
        // reply rather than a permission message.
        for (String line : List.of("Bob: /magie", "Bob: /revive", "Bob: /quartier", "Bob: /renrenix reload", "Bob: /armure")) {
            assertAfter(line, "[to Bob] Unknown command");
        }
        // /calendrier itself is open to Bob but its setannee branch is not, hence an argument
        // error instead of an unknown command.
        assertAfter("Bob: /calendrier setannee 5", "[to Bob] Incorrect argument for command");
    }

    @Test
    void calendarAndItsEventListAreOpenToEveryone() {
        assertAfter("Bob: /calendrier", "[to Bob] Calendrier Renrenix");
        assertAfter("Bob: /calendrier event list", "[to Bob] ℹ Aucun événement RP programmé.");
    }

    @Test
    void calendarSettersValidateTheirValues() {
        assertAfter("/calendrier setdate 12 3 15", "Date : Jour 15 de la Lune des Fleurs");
        // The day argument is bounded at 30, so 31 is refused by the parser's range message before
        // any date is set.
        assertAfter("/calendrier setdate 12 3 31", "Value must not be more than 30, found 31");
        assertAfter("/calendrier setsaison hiver", "Saison : Hiver");
        // Only the four listed seasons are accepted; mousson gets the invalid-season reply.
        assertAfter("/calendrier setsaison mousson", "✖ Saison invalide. Utilisez Printemps, Été, Automne ou Hiver.");
        assertAfter("/calendrier setlune Demi-Lune", "Lune : Demi-Lune");
        // A moon name outside the accepted ones, such as Lune rouge, is refused while Demi-Lune
        // passes.
        assertAfter("/calendrier setlune Lune rouge", "✖ Lune invalide.");
        assertAfter("/calendrier setheure 18 30", "Heure : 18:30");
        assertAfter("/calendrier meteo pluie", "✔ Météo RP appliquée : Pluie.");
        // Weather takes clair, pluie, orage or saison; neige is refused.
        assertAfter("/calendrier meteo neige", "✖ Météo RP invalide. Utilisez clair, pluie, orage ou saison.");
    }

    @Test
    void calendarEventsAddListToggleAnnounceDelete() throws Exception {
        // Arguments 4 10 20 0 come out as 04/10 à 20:00. The two date numbers are zero-padded, and
        // minute 0 becomes 00. This first event gets id #1 and starts active.
        assertAfter("/calendrier event add 4 10 20 0 Bal Grand bal au chateau", "✔ Événement RP créé : #1 - Bal - 04/10 à 20:00 - Événement - Actif.");
        // The royal variant takes the second id and is listed with the type Annonce royale.
        assertAfter("/calendrier event royal 5 1 12 0 Couronnement Le roi est couronne", "✔ Annonce royale créée : #2 - Couronnement");
        assertAfter("/calendrier event preset marche 6 2 9 0", "✔ Événement RP créé : #3 - Marché du Port");
        // licorne is no known template, so nothing is created for it.
        assertAfter("/calendrier event preset licorne 6 2 9 0", "✖ Modèle d'événement inconnu.");
        // A listing entry gives id, title, date, time, type and state, then the description after
        // the colon.
        assertAfter("/calendrier event list", "#2 - Couronnement - 05/01 à 12:00 - Annonce royale - Actif : Le roi est couronne");
        assertAfter("/calendrier event toggle 1 false", "✔ Événement RP désactivé : Bal.");
        // Announcing sends the event's description to players, here seen as a message to Bob.
        assertAfter("/calendrier event announce 2", "[to Bob] Le roi est couronne");
        assertAfter("/calendrier event delete 3", "✔ Événement RP supprimé : #3.");
        // No event #9 exists, so the delete fails.
        assertAfter("/calendrier event delete 9", "✖ Événement RP introuvable.");
        String events = Files.readString(runDir.resolve("world/renrenix-rp/calendar-events.json"));
        // Read after the session ended: the royal event is saved, while the deleted preset is gone
        // from the file.
        assertTrue(events.contains("\"title\": \"Couronnement\"") && !events.contains("Marché du Port"), events);
    }

    @Test
    void playerMagicViews() {
        assertAfter("Bob: /sorts", "ℹ Aucun sort appris.");
        // Bob holds no staff, so his arcane charge reports none equipped.
        assertAfter("Bob: /mana", "[to Bob] Charge arcanique : Aucun bâton équipé");
        assertAfter("Bob: /maitrises", "[to Bob] Maîtrises Magiques");
    }

    @Test
    void magieAdministration() {
        assertAfter("/magie", "ℹ Joueurs : /sorts, /mana et /maitrises.");
        assertAfter("/magie profil Bob", "[to Alice] Joueur : Bob");
        // Granting the apprentice rank hands Bob 11 grimoires.
        assertAfter("/magie giverang Bob apprenti", "[to Bob] ℹ Vous avez reçu 11 grimoire(s) de magie : jusqu'au rang Apprenti.");
        // boule_de_feu is not a known spell id, so nothing is given.
        assertAfter("/magie givesort Bob boule_de_feu", "✖ Sort inconnu.");
        assertAfter("/magie catalogue feu novice", "- flamme_breve : Flamme brève");
        assertAfter("/magie info inconnu", "✖ Sort introuvable : inconnu.");
        // Alice holds no Bâton in her main hand, so choosing an element is refused.
        assertAfter("/magie element feu", "✖ Tenez un Bâton d'Renrenix dans la main principale.");
    }

    @Test
    void magieMerchantsCreatedAndListed() throws Exception {
        // The first merchant gets id #1 and starts with no offers; it is also written to
        // npcs.json.
        assertAfter("/magie pnj creer Merlin", "✔ Marchand de magie créé : #1 Merlin.");
        assertAfter("/magie pnj liste", "ℹ #1 Merlin — 0 offre(s)");
        assertTrue(Files.readString(runDir.resolve("world/renrenix-rp/npcs.json")).contains("Merlin"));
    }

    @Test
    void reviveNeedsADownedPlayer() {
        // Bob is not waiting to be revived, so /revive refuses.
        assertAfter("/revive Bob", "✖ Cette personne n'est pas en attente de réanimation.");
    }

    @Test
    void quartierNeedsAValidRankAndASelection() {
        assertAfter("/quartier", "ℹ Aucun quartier RP configuré.");
        // With the valid rank G, creation stops on the missing selection instead.
        assertAfter("/quartier create G 0 Bas quartier", "✖ Sélection incomplète.");
        // Z is not among the listed ranks.
        assertAfter("/quartier create Z 0 Bas quartier", "✖ Rang invalide. Rangs valides : G, F, E, D, C, B, A, S, S+.");
        // No district exists, so id 99 is not found.
        assertAfter("/quartier mode 99 strict", "✖ Quartier RP introuvable.");
    }

    @Test
    void renrenixReloadContentBackupsAndDeferredJobs() {
        assertAfter("/renrenix reload", "✔ Configuration Renrenix rechargée.");
        assertAfter("/renrenix content quest inconnu", "✖ Quête de catalogue introuvable ou désactivée : inconnu.");
        assertAfter("/renrenix sauvegarde creer Test", "✔ Sauvegarde créée : ");
        assertAfter("/renrenix sauvegarde restaurer nope", "✖ Restauration impossible : Sauvegarde introuvable.");
        // No profile has code 9998, so no change is deferred; the listing that follows is
        // therefore empty.
        assertAfter("/renrenix metier differer 9998 mage", "✖ Aucun profil connu avec le code 9998.");
        assertAfter("/renrenix metier liste", "Aucun changement en attente.");
        // The backup created above leaves its folder in the world data.
        assertTrue(Files.isDirectory(runDir.resolve("world/renrenix-rp/backups")));
    }

    @Test
    void armureShowsItsHelpAndAideTheGuide() {
        assertAfter("/armure", "[to Alice] Administration des armures");
        // The guide is refused on this connection.
        assertAfter("/aide", "✖ Le guide Renrenix est indisponible sur cette connexion.");
    }
}
