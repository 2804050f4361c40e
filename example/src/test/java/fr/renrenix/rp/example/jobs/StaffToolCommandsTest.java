/*
 * Runs one scripted dedicated-server session with Alice and Bob through the staff world tools,
 * then checks its transcript and the files it saved. All commands run once, in the listed order,
 * in the @BeforeAll method. Each test only reads the recorded output through session.has or
 * session.after, so the tests can run in any order, but the script order matters because later
 * commands see the state earlier ones left. Commands without a prefix are Alice's and those
 * starting with "Bob: " are Bob's; replies show as "[to Alice]" or "[to Bob]".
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

/** Staff world tools: /god, /dummy, /fixlight, /portail, /lead, /armorstand, /axiomperf, /biomes, /wall. */
class StaffToolCommandsTest {
    @TempDir
    static Path runDir;
    /**
     * Holds the whole transcript of the script, read by every test.
     */
    static ExampleSession session;

    @BeforeAll
    static void run() throws Exception {
        // Alice is listed first and runs every unprefixed command. Both "/wall selection" points
        // are taken at her position, so the wall spans a single block. "/fixlight set phare2"
        // exists only so that "/fixlight remove phare2" has something to delete.
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "/god", "Bob: /god",
                "/dummy create", "/dummy stats", "/dummy remove", "/dummy removeall",
                "/fixlight set phare1 10 70 10", "/fixlight phare1 rayon 2.5", "/fixlight phare1 distance 64",
                "/fixlight list", "/fixlight inconnu rayon 3", "/fixlight set phare2 1 2 3", "/fixlight remove phare2",
                "/portail set portA 5 70 5", "/portail portA rotation 10 20 30", "/portal list",
                "/portail remove portA", "/portail remove portB",
                "/lead reload", "/laisse cleanup zone 10", "/lead cleanup id 99",
                "/armorstand list tous", "/armorstand proteger 1 1 1",
                "/armorstand remove 00000000-0000-0000-0000-000000000001 confirmer",
                "/axiomperf analyser 16",
                "/biomes", "/biomes info", "/biomes plaine 8",
                "/wall", "/wall set Sans selection", "/wall selection point1", "/wall selection point2",
                "/wall set Mur Nord", "/wall list", "/wall enable 1 false", "/wall info 1", "/wall delete 1", "/wall delete 2",
                "Bob: /wall list",
                "/summon minecraft:armor_stand 1 65 1", "/summon minecraft:armor_stand 3 65 3",
                "/armorstand proteger 1 65 1", "/kill @e", "/armorstand list tous 1");
        // A nonzero exit fails the class before any test runs, with the full output as the message
        // so the transcript can be read.
        assertEquals(0, session.exitCode, session.output);
    }

    @Test
    void godTogglesForAdministratorsOnly() {
        session.has("/god", "[to Alice] ✔ Mode God activé pour cette session.");
        // For Bob the command is not available at all, so the reply is the generic "Unknown
        // command".
        session.has("Bob: /god", "[to Bob] Unknown command");
    }

    @Test
    void dummyIsCreatedMeasuredAndRemoved() {
        session.has("/dummy create", "Mannequin d'entraînement créé.");
        // A freshly created dummy has 0 hits. Because "/dummy remove" already deleted it, the
        // later "/dummy removeall" counts 0.
        session.has("/dummy stats", "Mannequin — coups : 0");
        session.has("/dummy remove", "Mannequin supprimé.");
        session.has("/dummy removeall", "0 mannequin(s) supprimé(s).");
    }

    @Test
    void fixedLightIsPlacedTunedListedAndRemoved() throws Exception {
        // A new light starts at radius 4 and visibility 150. After "rayon 2.5" and "distance 64",
        // the list shows the tuned values 2.5 and 64.
        session.has("/fixlight set phare1 10 70 10", "Phare 'phare1' placé en 10 70 10 — rayon 4 blocs — visibilité 150 blocs.");
        session.has("/fixlight phare1 rayon 2.5", "Rayon du phare 'phare1' : 2.5 blocs.");
        session.has("/fixlight phare1 distance 64", "Distance de visibilité du phare 'phare1' : 64 blocs.");
        session.has("/fixlight list", "Phares lumineux — 1", "phare1 — minecraft:overworld — 10 70 10 — rayon 2.5 — visibilité 64 blocs");
        session.has("/fixlight inconnu rayon 3", "✖ Phare introuvable : inconnu.");
        session.has("/fixlight remove phare2", "Phare 'phare2' supprimé.");
        // Read after the removal, so the file must still hold phare1 and no longer hold phare2.
        String saved = Files.readString(runDir.resolve("world/renrenix-rp/fixlights.json"));
        assertTrue(saved.contains("phare1") && !saved.contains("phare2"), saved);
    }

    @Test
    void decorativePortalIdsAreLowerCasedAndMissingOnesReported() {
        // The id typed as portA is stored as porta. The list then shows 5.5 70.5 5.5, which is the
        // block 5 70 5 plus half a block on each axis.
        session.has("/portail set portA 5 70 5", "Portail décoratif 'porta' placé en 5 70 5. Rayon 6, visibilité 600 blocs.");
        session.has("/portail portA rotation 10 20 30", "Rotation du portail 'porta' : X 10°, Y 20°, Z 30°.");
        session.has("/portal list", "Portails décoratifs — 1", "porta — minecraft:overworld — 5.5 70.5 5.5");
        // This reply echoes the id as typed (portA), not the stored lower-case form.
        session.has("/portail remove portA", "Portail décoratif 'portA' supprimé.");
        session.has("/portail remove portB", "✖ Portail décoratif introuvable : portB.");
    }

    @Test
    void leadCleanupReportsCountsAndUnknownIds() {
        // No leads exist in the world, so the reload inspects 0 segments.
        session.has("/lead reload", "Laisses — rechargement terminé : 0 segment(s) inspecté(s)");
        session.has("/laisse cleanup zone 10", "nettoyage de zone (rayon 10) terminé");
        session.has("/lead cleanup id 99", "✖ La laisse #99 est introuvable");
    }

    @Test
    void armorStandCommandsReportMissingStands() {
        // These commands run before the /summon lines, so no armor stand is loaded yet.
        session.has("/armorstand list tous", "Aucun Armor Stand chargé.");
        session.has("/armorstand proteger 1 1 1", "✖ Aucun Armor Stand aux coordonnées 1 1 1.");
        session.has("/armorstand remove 00000000-0000-0000-0000-000000000001 confirmer",
                "✖ Armor Stand chargé introuvable pour l'UUID 00000000-0000-0000-0000-000000000001.");
    }

    /** /kill @e (last, since it kills the players too) takes the unprotected stand and leaves the protected one. */
    @Test
    void protectedArmorStandSurvivesKill() {
        // Only the stand at 1 65 1 is protected before /kill @e; the one summoned at 3 65 3 is
        // not.
        session.has("/armorstand proteger 1 65 1", "✔ 1 Armor Stand protégé contre /kill @e.");
        String left = session.after("/armorstand list tous 1");
        // The listing after the kill must show a single page holding the protected stand at 1.500
        // 65.000 1.500, marked PROTÉGÉ, and no stand at 3.500 65.000 3.500.
        assertTrue(left.contains("page 1/1") && left.contains("1.500 65.000 1.500") && left.contains("PROTÉGÉ")
                && !left.contains("3.500 65.000 3.500"), left);
    }

    @Test
    void axiomAnalysisOnlyReads() {
        // Both the count line and the read-only notice must appear in the same reply.
        session.has("/axiomperf analyser 16", "Axiom perf - rayon 16 - 0 DisplayEntity chargee(s)",
                "Analyse seule : aucune entite ni donnee NBT n'a ete modifiee.");
    }

    @Test
    void biomesHelpInfoAndPlains() {
        session.has("/biomes", "Gestion des biomes", "Rayon par défaut : 64 blocs ; maximum : 128.");
        // Alice stands at 0 65 0 in a plains biome, which info reports as the centre.
        session.has("/biomes info", "Biome : minecraft:plains", "Centre : 0, 65, 0");
        session.has("/biomes plaine 8", "Biome minecraft:plains appliqué sur toute la hauteur dans un rayon de 8 bloc(s).");
    }

    @Test
    void wallIsCreatedFromSelectionDisabledAndDeleted() {
        session.has("/wall", "MURS INVISIBLES RP");
        // This runs before either selection point is set, so creation is refused.
        session.has("/wall set Sans selection", "✖ Sélection incomplète.");
        session.has("/wall selection point2", "Position 2 définie : 0 65 0");
        // Both points are 0 65 0, so the wall goes from 0 65 0 to 0 65 0 and info later reports 1
        // × 1 × 1.
        session.has("/wall set Mur Nord", "Mur invisible créé : #1 · Mur Nord · ACTIF · minecraft:overworld · 0 65 0 → 0 65 0");
        session.has("/wall list", "MURS INVISIBLES · 1");
        session.has("/wall enable 1 false", "Mur invisible #1 désactivé.");
        session.has("/wall info 1", "Dimensions : 1 × 1 × 1 bloc(s).");
        session.has("/wall delete 1", "Mur invisible #1 supprimé.");
        // Only wall #1 was ever created, and it is deleted just before this, so #2 is unknown.
        session.has("/wall delete 2", "✖ Mur invisible #2 introuvable.");
        // The wall commands are not available to Bob, as with /god.
        session.has("Bob: /wall list", "[to Bob] Unknown command");
    }
}
