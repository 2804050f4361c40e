/*
 * Checks the staff and moderation commands, plus the /me, /tpa and /warp blockers, with one
 * scripted session in which Alice is the staff member and Bob a plain player. Alice is added to
 * the staff list near the start and removed near the end, so the same command can be accepted
 * earlier and refused later. Bob is promoted to moderator late in the script, and /kickall runs
 * last. The tests read the stored replies, and some also read Alice's profile, the help ticket
 * file or the audit directory.
 */
package fr.renrenix.rp.example.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.example.ExampleSession;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The staff and moderation roots of RpCommands, and the /me and /tpa blockers, typed on a dedicated server. */
class RpCommandsStaffTest {
    /**
     * 257 characters is one more than the 256 the announcement accepts.
     */
    private static final String LONG_ANNOUNCE = "/annonce rp " + "a".repeat(257);

    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void run() throws Exception {
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "Bob: /staff list", "Bob: /logs", "Bob: /gm1", "Bob: /renrenix health", "Bob: /vanish", "Bob: /ec",
                "/staff add Alice", "/staff list", "/staff remove Nobody", "/staffchat coucou staff",
                "Bob: /report Alice triche", "/helpop aide moi", "/propagande Vive le roi",
                "/logs categorie inconnue", "/logs clear all", "/clearchat",
                "/whiteliststaff add Carol", "/whiteliststaff",
                "/admin", "/admin rp", "/vanish on", "/admin staff", "/vanish off",
                "/admin perms admin", "/admin setcolor admin rouge",
                "/annonce hrp Maintenance ce soir", LONG_ANNOUNCE,
                "/top", "/gm1", "/observer", "/observer Bob", "/heal", "/feed Bob", "/walkspeed 2", "/flyspeed abc",
                "/tempban Carol 1j spam", "/ban Dave triche", "/unban Dave", "/kick Nobody", "/invsee Bob", "/nv", "/clearnv",
                "/renrenix health", "/renrenix save", "/renrenix diagnostic", "/renrenix sauvegarde liste",
                "/me salut", "Bob: /tpa Alice", "Bob: /essentials:warp spawn",
                "/admin promote Bob moderateur", "Bob: /gm3", "Bob: /gm0",
                "/staff remove Alice", "/sc apres retrait", "Bob: /report Alice encore",
                "/kickall");
        // A non-zero exit code fails setup for all tests, with the output shown as the message.
        assertEquals(0, session.exitCode, session.output);
    }

    private static void assertAfter(String line, String expected) {
        assertTrue(session.after(line).contains(expected), line + " ->\n" + session.after(line));
    }

    @Test
    void plainPlayerIsRefusedStaffRootsButOpensHisEnderChest() {
        // These roots are hidden from a plain player. /ec is checked separately because a plain
        // player may use it.
        for (String line : List.of("Bob: /staff list", "Bob: /logs", "Bob: /gm1", "Bob: /renrenix health", "Bob: /vanish")) {
            assertAfter(line, "[to Bob] Unknown command");
        }
        assertAfter("Bob: /ec", "[to Bob] ✔ Enderchest ouvert.");
    }

    @Test
    void staffAddListRemove() {
        assertAfter("/staff add Alice", "✔ Alice ajouté au staff Renrenix.");
        assertAfter("/staff list", "[to Alice] ℹ - Alice");
        assertAfter("/staff remove Nobody", "✖ Ce joueur n'est pas dans le staff Renrenix.");
        // Removal runs late in the script, after the staff-only commands that needed Alice on the
        // list.
        assertAfter("/staff remove Alice", "✔ Alice retiré du staff Renrenix.");
    }

    @Test
    void staffChatNeedsTheStaffListNotTheOperatorLevel() {
        assertAfter("/staffchat coucou staff", "[to Alice] [STAFF] Alice » coucou staff");
        // /sc runs after Alice was removed from the staff list, so staff chat is refused even
        // though the earlier /staffchat worked.
        assertAfter("/sc apres retrait", "[to Alice] Unknown command");
    }

    @Test
    void reportReachesListedStaffOnly() {
        // The same line is checked twice: once for the report delivered to Alice and once for
        // Bob's confirmation. Neither player has a character, so both show code 0000.
        assertAfter("Bob: /report Alice triche", "[to Alice] ◆ Report - Bob [Bob] Code 0000 signale Alice [Alice] Code 0000 : triche");
        assertAfter("Bob: /report Alice triche", "[to Bob] ✔ Signalement envoyé au staff connecté.");
        // By this point Alice is no longer listed as staff, so no one connected receives the
        // report.
        assertAfter("Bob: /report Alice encore", "[to Bob] ✖ Aucun staff connecté n'a reçu votre signalement.");
    }

    @Test
    void helpopOpensATicket() throws Exception {
        assertAfter("/helpop aide moi", "✔ Oui, votre ticket a été ouvert. Restez disponible.");
        // The ticket text must be saved in helpop-tickets.json.
        assertTrue(Files.readString(runDir.resolve("world/renrenix-rp/helpop-tickets.json")).contains("aide moi"));
    }

    @Test
    void propagandeAndAnnonceReachEveryone() {
        assertAfter("/propagande Vive le roi", "[to Bob] ❯ Propagande : Vive le roi");
        assertAfter("/annonce hrp Maintenance ce soir", "[to Bob] ✦ Annonce >> Maintenance ce soir");
        // The long announcement is rejected on length instead of being cut to size.
        assertAfter(LONG_ANNOUNCE, "✖ L'annonce doit contenir entre 1 et 256 caractères valides.");
    }

    @Test
    void logsRejectsAnUnknownCategoryAndAsksBeforeClearing() {
        assertAfter("/logs categorie inconnue", "✖ Catégorie inconnue. Utilisez /logs categories.");
        assertAfter("/logs clear all", "ℹ Confirmez avec : /logs clear all confirmer");
    }

    @Test
    void clearchatBroadcastsTheNotice() {
        assertAfter("/clearchat", "[to Bob] ◆ Le chat a été nettoyé par le staff d'Renrenix.");
    }

    @Test
    void whiteliststaffAddsAndShows() {
        assertAfter("/whiteliststaff add Carol", "✔ Carol est autorisé par la Whitelist Staff.");
        assertAfter("/whiteliststaff", "ℹ Statut : Désactivée.");
    }

    @Test
    void adminRpModeSuspendsStaffCommands() {
        assertAfter("/admin", "ℹ Mode admin actuel : Staff.");
        assertAfter("/admin rp", "✔ Mode RP activé : vos privilèges administratifs sont suspendus jusqu'à /admin staff.");
        // In RP mode Alice's staff commands are hidden, so /vanish is unknown until /admin staff
        // restores them.
        assertAfter("/vanish on", "[to Alice] Unknown command");
        assertAfter("/admin staff", "✔ Mode Staff activé : vos outils Renrenix sont de nouveau disponibles.");
        assertAfter("/vanish off", "✔ Vanish désactivé. Vous êtes de nouveau visible.");
    }

    @Test
    void adminRanksPermsColorAndPromote() {
        assertAfter("/admin perms admin", "ℹ - rank.manage");
        assertAfter("/admin setcolor admin rouge", "✖ Rang ou couleur invalide.");
        // The moderator rank lets Bob use /gm3 but not /gm0.
        assertAfter("/admin promote Bob moderateur", "✔ Bob reçoit le rang Modérateur.");
        assertAfter("Bob: /gm3", "[to Bob] ✔ Mode de jeu : spectator.");
        assertAfter("Bob: /gm0", "[to Bob] Unknown command");
    }

    @Test
    void utilityCommands() {
        assertAfter("/top", "✔ Téléporté au point le plus haut.");
        assertAfter("/gm1", "✔ Mode de jeu : creative.");
        assertAfter("/heal", "✔ Alice a été soigné.");
        assertAfter("/feed Bob", "✔ Bob n'a plus faim.");
        assertAfter("/nv", "✔ Vision nocturne activée.");
        assertAfter("/clearnv", "✔ Vision nocturne retirée.");
        assertAfter("/invsee Bob", "✔ Inventaire ouvert : Bob.");
    }

    /**
     * /observer toggles: the first call starts observation, and the second ends it even with a
     * player argument.
     */
    @Test
    void observerTogglesWhateverTheArgument() {
        assertAfter("/observer", "✔ Mode observation actif au niveau de la zone actuelle");
        assertAfter("/observer Bob", "✔ Mode observation terminé : position, mode de jeu et vanish restaurés.");
    }

    @Test
    void speedsAreCheckedAndSaved() throws Exception {
        assertAfter("/walkspeed 2", "✔ Vitesse de marche de Alice définie à 2/10.");
        // "abc" is not a number, so the custom range message is shown instead of a parser error.
        assertAfter("/flyspeed abc", "✖ Vitesse invalide. Utilisez une valeur entre 0.5 et 10.");
        String alice = Files.readString(runDir.resolve("world/renrenix-rp/players/" + uuid("Alice") + ".json"));
        // The accepted walk speed is saved in Alice's profile as a double.
        assertTrue(alice.contains("\"staffWalkSpeed\": 2.0"), alice);
    }

    @Test
    void bansKicksAndTheirAuditTrail() throws Exception {
        // The duration "1j" is echoed back as "1j 0h".
        assertAfter("/tempban Carol 1j spam", "✔ Carol tempban pendant 1j 0h.");
        assertAfter("/ban Dave triche", "✔ Dave banni définitivement.");
        assertAfter("/unban Dave", "✔ Dave débanni.");
        assertAfter("/kick Nobody", "✖ Joueur introuvable ou hors ligne.");
        // /kickall disconnects Bob with the staff message, and its reply counts one player
        // expelled.
        assertAfter("/kickall", "[Bob disconnected: Expulsé par le staff Renrenix.]");
        assertAfter("/kickall", "✔ 1 joueur(s) expulsé(s) du serveur.");
        String audit;
        // The stream is closed by try-with-resources because Files.list holds the directory open.
        // The lambda wraps IOException because a stream mapping function cannot throw checked
        // exceptions.
        try (Stream<Path> files = Files.list(runDir.resolve("world/renrenix-rp/audit"))) {
            audit = files.map(file -> {
                try {
                    return Files.readString(file);
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }).reduce("", String::concat);
        }
        // Audit entries are tab-separated and name the acting staff member before the command
        // text, across every file in the audit directory.
        assertTrue(audit.contains("\tAlice\ttempban Carol 1j spam") && audit.contains("\tAlice\tstaff add Alice"), audit);
    }

    @Test
    void renrenixAdministration() {
        assertAfter("/renrenix health", "[to Alice] Santé d'Renrenix");
        assertAfter("/renrenix save", "✔ Données Renrenix sauvegardées.");
        assertAfter("/renrenix diagnostic", "✔ Aucune incohérence détectée.");
        // No backup has been made during the run, so the list is empty.
        assertAfter("/renrenix sauvegarde liste", "Aucune sauvegarde disponible.");
    }

    @Test
    void meAndTeleportRequestsAreBlocked() {
        assertAfter("/me salut", "[to Alice] ✖ La commande /me est interdite. Utilisez /action.");
        assertAfter("Bob: /tpa Alice", "[to Bob] ✖ Les commandes de téléportation /tpa et /warp sont interdites sur Renrenix.");
        // The namespaced form essentials:warp is blocked like /tpa.
        assertAfter("Bob: /essentials:warp spawn", "[to Bob] ✖ Les commandes de téléportation /tpa et /warp sont interdites sur Renrenix.");
    }

    /**
     * Same offline-mode UUID derivation as in the character tests, used to find Alice's profile
     * file.
     */
    static String uuid(String name) {
        return java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
    }
}
