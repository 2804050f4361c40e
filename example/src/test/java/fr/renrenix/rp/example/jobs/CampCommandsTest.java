/*
 * Drives one scripted server run with Alice and Bob, feeding it camp, boat and wiki commands, then
 * checks what each command printed and what the boat settings file holds. The script runs once in
 * the setup method, and every test reads back that single session, so a command that depends on an
 * earlier one must keep its place in the list. Commands without a name prefix are Alice's, as the
 * "[to Alice]" replies show, while the "Bob:" entries check that Bob is refused.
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

/** Deployable structures and staff entry points: /camp, /bateau (+ confirmation/annulation), /wiki. */
class CampCommandsTest {
    /**
     * Static so the one-time setup can use it; the whole class shares this folder, and the server
     * writes world/renrenix-rp/boats.json under it.
     */
    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void run() throws Exception {
        // The camp commands first fail on purpose (empty selection, unknown models 4 and 7,
        // unknown zone 99). The tail then builds a real camp: stone is placed at 0 65 0, captured
        // as model 1, cleared to air and deployed by zone 1 at the same spot, so the camp puts the
        // stone back before the two last setblock attempts. The first setblock writes
        // "minecraft:stone" and the later one "stone", which keeps the two entries distinct text.
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "/bateau", "/bateau wand", "/bateau selection pos1", "/bateau selection afficher",
                "/bateau port A rotation 45", "/bateau port A rotation 90", "/bateau horaire ajouter 2000 b_vers_a",
                "/bateau horaire desactiver 1", "/bateau horaire supprimer 9", "/bateau horaire liste",
                "/bateau duree 30", "/bateau cloche rayon 10", "/bateau port A expulsion", "/bateau port A arrivee liste",
                "/confirmationbateau", "/annulationbateau", "Bob: /bateau",
                "/camp aide", "/camp", "/camp pos1", "/camp pos2", "/camp enregistrer 4",
                "/camp zone 4 7 0 65 0", "/camp donner Bob 7", "/camp apparaitre 99", "/camp disparaitre 5",
                "/camp animation 7 1", "/camp retirer-modele 7", "Bob: /camp",
                "/wiki", "Bob: /wiki",
                "/setblock 0 65 0 minecraft:stone", "/camp enregistrer 1", "/setblock 0 65 0 minecraft:air",
                "/camp zone 1 1 0 65 0", "/camp apparaitre 1", "!wait 10", "/setblock 0 65 0 stone", "/setblock 0 65 0 minecraft:dirt");
        // A non-zero exit code fails the whole class here, with the full output as the message.
        assertEquals(0, session.exitCode, session.output);
    }

    @Test
    void campHelpAndEmptyListing() {
        session.has("/camp aide", "Campements — créer un modèle, puis une zone de déploiement");
        session.has("/camp", "Modèles [] ; zones [] ; camps [].");
        session.has("Bob: /camp", "[to Bob] Unknown command");
    }

    @Test
    void campCaptureNeedsASelectionAndBlocks() {
        // Only pos2 is checked because pos1 was set earlier in the script; with no block placed
        // yet, capturing the selection as model 4 is refused.
        session.has("/camp pos2", "Position 2 définie : 0 65 0");
        session.has("/camp enregistrer 4", "Structure vide.");
    }

    @Test
    void campZonesAndKitsNeedAKnownModel() {
        session.has("/camp zone 4 7 0 65 0", "Modèle de camp inconnu.");
        session.has("/camp donner Bob 7", "Modèle inconnu ou journal indisponible.");
        session.has("/camp apparaitre 99", "Zone inconnue.");
        session.has("/camp disparaitre 5", "Aucun camp dans cette zone.");
        session.has("/camp animation 7 1", "Modèle inconnu.");
        session.has("/camp retirer-modele 7", "Modèle retiré.");
    }

    @Test // a camp of one stone, captured at 0 65 0 and built there: already stone, it takes no other block
    void aCampsBlockChangesOnlyThroughTheCamp() {
        session.has("/camp apparaitre 1", "Construction du camp 1.");
        session.has("/setblock 0 65 0 stone", "[to Alice] commands.setblock.failed");
        session.has("/setblock 0 65 0 minecraft:dirt", "[to Alice] commands.setblock.failed");
    }

    @Test
    void boatStatusSelectionAndPortSettings() {
        session.has("/bateau", "Bateau-navette", "Port A : Non configuré");
        session.has("/bateau wand", "Outil de sélection du bateau remis.");
        session.has("/bateau selection afficher", "Sélection du bateau : Sélection incomplète.");
        session.has("/bateau port A rotation 45", "✖ Rotation invalide. Valeurs : 0, 90, 180 ou 270.");
        session.has("/bateau port A rotation 90", "Rotation du Port A : 90 degrés.");
        session.has("/bateau port A expulsion", "Point d'expulsion du Port A enregistré.");
        session.has("/bateau port A arrivee liste", "Aucun point d'arrivée enregistré.");
        session.has("Bob: /bateau", "[to Bob] Unknown command");
    }

    @Test
    void boatSchedulesAndCrossingAreSaved() throws Exception {
        // The new entry is numbered 4 and a #1 at tick 1000 is listed, so schedules already exist
        // before this run adds any; #1 is the one deactivated just after in the script.
        session.has("/bateau horaire ajouter 2000 b_vers_a", "Horaire #4 ajouté : tick 2000, B vers A.");
        session.has("/bateau horaire desactiver 1", "Horaire #1 désactivé.");
        session.has("/bateau horaire supprimer 9", "✖ Horaire introuvable.");
        session.has("/bateau horaire liste", "#1 · tick 1000 · A vers B · Inactif", "#4 · tick 2000 · B vers A · Actif");
        session.has("/bateau duree 30", "Durée de traversée : 30 seconde(s).");
        session.has("/bateau cloche rayon 10", "Rayon des cloches d'arrivée : 10 blocs.");
        // No anchor step comes before these in the script, so both the confirmation and the
        // cancellation are refused.
        session.has("/confirmationbateau", "✖ Aucune ancre de bateau n'attend de confirmation.");
        session.has("/annulationbateau", "✖ Aucune ancre de bateau n'attend d'annulation.");
        assertTrue(Files.readString(runDir.resolve("world/renrenix-rp/boats.json")).contains("2000"));
    }

    @Test
    void wikiNeedsTheModClientAndAnAdministrator() {
        session.has("/wiki", "✖ Mettez Renrenix à jour pour ouvrir le répertoire des commandes.");
        session.has("Bob: /wiki", "[to Bob] Unknown command");
    }
}
