/*
 * Writes a saved profile for Bob, then runs one scripted session with Alice and Bob through
 * moderation and staff tools. It checks the text each script line produced and the warnings file.
 * The script runs once in play, so every test reads the same transcript. Unprefixed lines act as
 * Alice, and the "Bob: " lines check that staff roots stay hidden from a plain player.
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

/** Staff tools: warnings, whois and inspection, rarity, toasts, packs, restarts, weapon rules, pre-character spawn, mines, skins, shaman. */
class ServerStaffCommandsTest {
    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void play() throws Exception {
        // substring(1) drops the character JSON's opening brace, so it continues the object begun
        // with playerCode. This gives Bob code 42 and a created character. It must run before
        // server so the profile is there when Bob joins.
        RunDirs.seed(runDir, RunDirs.profile("Bob"), "{\"playerCode\":42," + RunDirs.character("Bob").substring(1));
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "/warn Bob Insulte",
                "/warnlist",
                "/warn info 1",
                "/warn remove 1 erreur",
                "Bob: /warn Alice x",
                "/whois Bob",
                "/renrenix inspect Bob",
                "/rarete item rare",
                "/showtoast all \"Salut\" Bonjour à tous",
                "/showtoast cible Bob \"Rappel\" Réunion",
                "Bob: /pp",
                "Bob: /ressourcepack",
                "/ressourcepack active Bob",
                "/restart statut",
                "Bob: /restart",
                "/armes categories",
                "/armes liste",
                "Bob: /armes",
                "/renrenix world spawn point set 10 64 10",
                "/renrenix worldspawn",
                "/renrenix world spawn point disable",
                "/renrenix ressources mines create \"Cuivre\" 0 60 0 5 64 5",
                "/renrenix ressources mines list",
                "Bob: /renrenix ressources",
                "/skinrp status",
                "Bob: /chaman",
                "/chaman ether etat");
    }

    @Test
    void warnings() throws Exception {
        assertTrue(session.after("/warn Bob Insulte").contains("[to Bob] ⚠ Vous avez reçu un avertissement : Insulte"));
        // Bob's code 42 is shown zero-padded to four digits as 0042.
        assertTrue(session.after("/warnlist").contains("#1 · Code 0042 · Actif"));
        assertTrue(session.after("/warn info 1").contains("Raison : Insulte"));
        assertTrue(session.after("/warn remove 1 erreur").contains("✔ Avertissement #1 retiré."));
        // A plain player cannot warn anyone; the root is hidden from Bob.
        assertTrue(session.after("Bob: /warn Alice x").contains("[to Bob] Unknown command"));
        // The reason is still in the saved file after the warning was removed.
        assertTrue(Files.readString(runDir.resolve("world/renrenix-rp/warnings.json")).contains("Insulte"));
    }

    @Test
    void whoisAndInspect() {
        // The code from the written profile is the one whois reports.
        assertTrue(session.after("/whois Bob").contains("Code RP : 0042"));
        assertTrue(session.after("/renrenix inspect Bob").contains("Inspection Renrenix — Bob"));
    }

    @Test
    void rarityNeedsAHeldItem() {
        // Alice holds nothing, so no rarity can be set.
        assertTrue(session.after("/rarete item rare").contains("✖ Tenez l'objet à modifier dans la main principale."));
    }

    @Test
    void toastsProfilePicturePacks() {
        // all reaches both connected players, Alice and Bob.
        assertTrue(session.after("/showtoast all \"Salut\" Bonjour à tous").contains("Notification envoyée à 2 joueurs connectés."));
        assertTrue(session.after("/showtoast cible Bob \"Rappel\" Réunion").contains("[to Bob] Rappel : Réunion"));
        // /pp returns no text at all for Bob.
        assertTrue(session.after("Bob: /pp").isEmpty());
        assertTrue(session.after("Bob: /ressourcepack").contains("L'accès est libre pour tous les joueurs."));
        // The count of 1 is Bob alone, the one target named.
        assertTrue(session.after("/ressourcepack active Bob").contains("✔ Accès libre aux packs resynchronisé pour 1 joueur(s)."));
    }

    @Test
    void restartIsForAdministrators() {
        // The time after the colon is not checked, only the prefix.
        assertTrue(session.after("/restart statut").contains("ℹ Prochain redémarrage automatique : "));
        assertTrue(session.after("Bob: /restart").contains("[to Bob] Unknown command"));
    }

    @Test
    void weaponRules() {
        // Each category is listed as an id followed by its French name.
        assertTrue(session.after("/armes categories").contains("dagger : dague"));
        assertTrue(session.after("/armes liste").contains("Aucune surcharge : toutes les règles héritent des métiers."));
        assertTrue(session.after("Bob: /armes").contains("[to Bob] Unknown command"));
    }

    @Test
    void preCharacterSpawn() {
        // 10 64 10 is stored as 10.5 64.0 10.5: x and z move to the block centre, while y is kept.
        // The world is the overworld.
        assertTrue(session.after("/renrenix world spawn point set 10 64 10").contains("✔ World-spawn de pré-création enregistré : minecraft:overworld · 10.5 64.0 10.5"));
        assertTrue(session.after("/renrenix worldspawn").contains("minecraft:overworld · 10.5 64.0 10.5"));
        // Disabling comes last, so the set and show lines above still see the point.
        assertTrue(session.after("/renrenix world spawn point disable").contains("✔ World-spawn de pré-création désactivé."));
    }

    @Test
    void resourceMines() {
        // The quoted name may hold spaces; this first mine gets id #1.
        assertTrue(session.after("/renrenix ressources mines create \"Cuivre\" 0 60 0 5 64 5").contains("✔ Mine créée : Cuivre. (#1)"));
        assertTrue(session.after("/renrenix ressources mines list").contains("Cuivre"));
        assertTrue(session.after("Bob: /renrenix ressources").contains("[to Bob] Unknown command"));
    }

    @Test
    void skinsAndShaman() {
        assertTrue(session.after("/skinrp status").contains("ℹ Skin RP de Alice : actif"));
        assertTrue(session.after("Bob: /chaman").contains("✖ Cette commande est réservée au métier Chaman."));
        // Alice has no shaman job, yet the staff ether view answers and reports her link state.
        assertTrue(session.after("/chaman ether etat").contains("Alice · Premier Lien non acquis"));
    }
}
