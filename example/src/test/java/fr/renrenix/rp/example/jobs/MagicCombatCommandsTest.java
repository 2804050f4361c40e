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

/** Magic and job combat administration: /magie (ether, debug, grimoire, setslot), /competencesadmin, /carquois. */
class MagicCombatCommandsTest {
    static final String BOB = "faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b";
    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void run() throws Exception {
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "/magie ether Bob autoriser", "/magie ether Alice retirer", "Bob: /magie debug",
                "/magie grimoire Bob trait_astral", "/magie give Bob inconnu",
                "/magie setslot 4 trait_astral", "/magie givebaton Alice", "/magie setslot 1 trait_astral",
                "/magie setslot 3 inconnu", "/magie debug",
                "/competencesadmin combat Bob etat", "/competencesadmin combat Bob cooldowns",
                "/competencesadmin combat Bob nettoyer", "/competencesadmin combat Bob mana 50",
                "/competencesadmin combat Bob ressource 50", "/competencesadmin debug on", "/competencesadmin debug off",
                "/competencesadmin arbre Bob paladin points 5", "/competencesadmin arbre Bob paladin points -1000",
                "/competencesadmin arbre Bob paladin apprendre chatiment 2",
                "/competencesadmin arbre Bob paladin retirer chatiment",
                "/competencesadmin arbre Bob paladin apprendre inconnu 1", "Bob: /competencesadmin debug on",
                "/carquois", "Bob: /carquois");
        assertEquals(0, session.exitCode, session.output);
    }

    @Test
    void etherAccessIsGrantedAndSaved() throws Exception {
        session.has("/magie ether Bob autoriser", "Accès à l’Éther autorisé pour Bob.", "/magie givesort Bob <sort>.");
        session.has("/magie ether Alice retirer", "Accès à l’Éther retiré pour Alice.");
        session.has("Bob: /magie debug", "[to Bob] Unknown command");
        assertTrue(Files.readString(runDir.resolve("world/renrenix-rp/magic/" + BOB + ".json")).contains("\"etherUnlocked\": true"));
    }

    @Test
    void grimoireIsGivenForKnownSpellsOnly() {
        session.has("/magie grimoire Bob trait_astral", "Livre de consultation remis : Projectile lumineux à Bob.",
                "[to Bob] ℹ Grimoire reçu : Projectile lumineux.");
        session.has("/magie give Bob inconnu", "✖ Sort inconnu.");
    }

    @Test
    void wandSlotNeedsAWandAndAKnownSpell() {
        session.has("/magie setslot 4 trait_astral", "✖ Tenez un Bâton d'Renrenix dans la main principale.");
        session.has("/magie setslot 1 trait_astral", "✔ Logement 1 lié au sort : Projectile lumineux.");
        session.has("/magie setslot 3 inconnu", "✖ Sort inconnu.");
        session.has("/magie debug", "Bâton : main principale · mana enregistré 200/200",
                "Définition : Projectile lumineux · Lumière · Novice · PROJECTILE");
    }

    @Test
    void combatStateIsShownResetAndResourceSet() {
        session.has("/competencesadmin combat Bob etat", "civil · Effort ", "Récupérations : aucune");
        session.has("/competencesadmin combat Bob cooldowns", "Récupérations du métier remises à zéro");
        session.has("/competencesadmin combat Bob nettoyer", "Effets de combat nettoyés");
        session.has("/competencesadmin combat Bob mana 50", "Ce réglage concerne le Paladin");
        session.has("/competencesadmin combat Bob ressource 50", "civil · Effort 50/105");
        session.has("/competencesadmin debug on", "Diagnostic privé activé pour 3 minutes.");
        session.has("Bob: /competencesadmin debug on", "[to Bob] Unknown command");
    }

    @Test
    void masteryTreeGrantsPrerequisitesRemovesAndRefuses() throws Exception {
        session.has("/competencesadmin arbre Bob paladin points 5", "Paladin · niveau 1 · 5 points disponibles");
        session.has("/competencesadmin arbre Bob paladin points -1000", "Modification refusée");
        session.has("/competencesadmin arbre Bob paladin apprendre chatiment 2", "Arbre mis à jour.",
                "lame-consacree · 1/3", "chatiment · 2/3");
        session.has("/competencesadmin arbre Bob paladin retirer chatiment", "chatiment · 0/3 · Non appris");
        session.has("/competencesadmin arbre Bob paladin apprendre inconnu 1", "Modification refusée : rang, choix exclusif");
        String saved = Files.readString(runDir.resolve("world/renrenix-rp/players/" + BOB + ".json"));
        assertTrue(saved.contains("\"lame-consacree\": 1") && !saved.contains("\"chatiment\": 2"), saved);
    }

    @Test
    void quiverNeedsTheArcherJobAndChestplate() {
        session.has("Bob: /carquois", "[to Bob] ✖ Le carquois nécessite le métier Archer et le plastron d’Archer équipé.");
    }
}
