/*
 * Checks the job loadout, job spawn, camera introduction and objective commands with one scripted
 * session. Alice types the staff lines and Bob checks the refusals. Some lines depend on earlier
 * ones: the objective "puits" must be created before it is moved or bound to the archer job.
 * Several tests also read the JSON files that the session left under world/renrenix-rp, to check
 * that changes were saved.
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

/** The job loadout, job spawn, introduction and objective roots of RpCommands. */
class RpCommandsJobsTest {
    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void run() throws Exception {
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "Bob: /jobinfo archer", "Bob: /jobdotation", "Bob: /objectif",
                "/jobdotation info archer", "/jobdotation statut mage true", "/setjobstatus paladin false",
                "/setarmor archer casque casque_fer", "/setarmor archer tete casque_licorne",
                "/setarmor archer plastron renrenix_rp:archer_top",
                "/delarmor archer casque", "/delarmor archer bottes",
                "/setjobitem archer epee_fer 2", "/setjobitem archer pain 3000", "/deljobitem archer epee_fer", "/deljobitem archer pomme",
                "/jobinfo licorne", "/jobstatus", "/jobkit Bob", "/retourdotation Bob", "/jobhistory Bob",
                "/settpjob archer 100 70 100", "/settpjob licorne 1 2 3",
                "/intro", "/intro set 1", "/intro set depart", "/intro retirer 1", "/intro afficher",
                "/objectif", "/objectif interactions", "/objectif creer puits 10 64 10 \"Le puits\" Trouver le puits",
                "/objectif liste", "/objectif ici puits", "/objectif ici inconnu",
                "/jobadmin objectif archer puits", "/jobadmin objectif archer aucun");
        // A non-zero exit code fails setup for every test, with the full output as the message.
        assertEquals(0, session.exitCode, session.output);
    }

    private static void assertAfter(String line, String expected) {
        assertTrue(session.after(line).contains(expected), line + " ->\n" + session.after(line));
    }

    /**
     * Reads a data file in its final state after the whole script.
     */
    private static String data(String file) throws Exception {
        return Files.readString(runDir.resolve("world/renrenix-rp/" + file));
    }

    @Test
    void plainPlayerIsRefusedJobAdministration() {
        // Each job-administration root is hidden from a plain player and reported as unknown.
        for (String line : List.of("Bob: /jobinfo archer", "Bob: /jobdotation", "Bob: /objectif")) {
            assertAfter(line, "[to Bob] Unknown command");
        }
    }

    @Test
    void jobdotationShowsAndSwitchesLoadouts() throws Exception {
        assertAfter("/jobdotation info archer", "[to Alice] Statut : Inactif");
        assertAfter("/jobdotation statut mage true", "✔ Dotation activée pour Mage.");
        assertAfter("/setjobstatus paladin false", "✔ Dotation désactivée pour Paladin.");
        assertAfter("/jobstatus", "[to Alice] Statut des dotations de métier");
        // (?s) lets ".*" span newlines. The pattern requires "enabled": true to be the first key
        // of the "mage" object, so it depends on the saved field order.
        assertTrue(data("job-loadouts.json").matches("(?s).*\"mage\": \\{\\s*\"enabled\": true.*"), data("job-loadouts.json"));
    }

    @Test
    void armorSlotsTakeAliasesAndKnownItems() {
        // The alias casque_fer resolves to minecraft:iron_helmet. "tete" is taken as a slot, but
        // casque_licorne matches no item.
        assertAfter("/setarmor archer casque casque_fer", "✔ Casque de Archer : minecraft:iron_helmet.");
        assertAfter("/setarmor archer tete casque_licorne", "✖ Objet inconnu.");
        assertAfter("/delarmor archer casque", "✔ Casque retiré de la dotation de Archer.");
        // Only the helmet was set and then removed, so the boots slot is empty.
        assertAfter("/delarmor archer bottes", "✖ Aucune pièce configurée à cet emplacement.");
    }

    @Test
    void armorSlotTakesTheModsItemId() throws Exception {
        // A namespaced id from the mod is stored as given, not through an alias.
        assertAfter("/setarmor archer plastron renrenix_rp:archer_top", "✔ Plastron de Archer : renrenix_rp:archer_top.");
        assertTrue(data("job-loadouts.json").contains("\"renrenix_rp:archer_top\""), data("job-loadouts.json"));
    }

    @Test
    void jobItemsAddedWithinBoundsAndRemoved() {
        assertAfter("/setjobitem archer epee_fer 2", "✔ Objet de Archer : 2 × minecraft:iron_sword.");
        // 3000 exceeds the parser's upper bound of 2304 for the amount.
        assertAfter("/setjobitem archer pain 3000", "Value must not be more than 2304, found 3000");
        assertAfter("/deljobitem archer epee_fer", "✔ Objet retiré de la dotation de Archer.");
        assertAfter("/deljobitem archer pomme", "✖ Cet objet n'est pas présent dans la dotation.");
        assertAfter("/jobinfo licorne", "✖ Métier invalide.");
    }

    @Test
    void playerLoadoutKitReturnAndHistory() {
        // Bob has no job set here, so his loadout is the Civil one, which is inactive. For the
        // same reason no loadout items can be recovered from him.
        assertAfter("/jobkit Bob", "✖ La dotation de Civil est inactive.");
        assertAfter("/retourdotation Bob", "⚠ Aucun objet de dotation traçable à récupérer pour Bob.");
        assertAfter("/jobhistory Bob", "[to Alice] Historique des dotations — Bob");
    }

    @Test
    void settpjobSavesTheJobSpawn() throws Exception {
        // Like the first-join spawn, x and z are centred on the block (100 becomes 100.5) and y is
        // kept.
        assertAfter("/settpjob archer 100 70 100", "✔ Spawn métier défini pour Archer : 100.5 70.0 100.5");
        assertAfter("/settpjob licorne 1 2 3", "✖ Métier invalide.");
        assertTrue(data("job-spawns.json").contains("\"archer\""), data("job-spawns.json"));
    }

    @Test
    void introCameraPoints() {
        assertAfter("/intro", "[to Alice] INTRODUCTION — TRAJET DE CAMÉRA");
        // The point is taken from Alice's current position, not from an argument. "depart" is not
        // among the accepted point names.
        assertAfter("/intro set 1", "✔ Position 1 enregistrée : 0.5 66.5 0.5");
        assertAfter("/intro set depart", "✖ Point inconnu. Choisissez 1, 2, 3, guilde ou arrivée.");
        assertAfter("/intro retirer 1", "✔ Position 1 retirée.");
        // Position 1 was just removed, so the path lacks one of the three required points.
        assertAfter("/intro afficher", "✖ Définissez d'abord les positions 1, 2 et 3 dans le même monde.");
    }

    @Test
    void objectifCreateListMove() throws Exception {
        assertAfter("/objectif", "ℹ Aucun objectif RP enregistré.");
        assertAfter("/objectif interactions", "[to Alice] Registre des interactions d'objectifs");
        // The quoted "Le puits" is the title and the rest of the line is the description. The
        // reply and listing give the position as 11 64 11 for the typed 10 64 10.
        assertAfter("/objectif creer puits 10 64 10 \"Le puits\" Trouver le puits", "✔ Objectif enregistré : Le puits (puits) · 11 64 11.");
        assertAfter("/objectif liste", "[to Alice] puits : Le puits · 11 64 11");
        assertAfter("/objectif ici puits", "✔ Position de l'objectif mise à jour : Le puits.");
        assertAfter("/objectif ici inconnu", "✖ Objectif introuvable : inconnu. Créez-le d'abord avec /objectif creer.");
        assertTrue(data("objectives.json").contains("\"description\": \"Trouver le puits\""), data("objectives.json"));
    }

    @Test
    void jobadminBindsAJobObjective() throws Exception {
        assertAfter("/jobadmin objectif archer puits", "✔ Objectif de métier défini pour Archer : Le puits.");
        // "aucun" is looked up as an objective id like any other and is not found.
        assertAfter("/jobadmin objectif archer aucun", "✖ Objectif introuvable : aucun.");
        // The archer binding is saved in objectives.json as the job id mapped to the objective id.
        assertTrue(data("objectives.json").contains("\"archer\": \"puits\""), data("objectives.json"));
    }
}
