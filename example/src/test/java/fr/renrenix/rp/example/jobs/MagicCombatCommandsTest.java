/*
 * Runs one long script on a server where Alice and Bob both have saved characters. It first
 * exercises the staff commands for magic and job combat, then has Alice cast spells at a training
 * dummy with Bob beside her. Each spell is bound to wand slot 1 and cast with "!use" followed by a
 * "!wait", and the helper cast cuts the output from one binding to the next, so each spell test
 * sees only its own spell. Chain lightning kills Bob, which is why he is revived before his own
 * turn.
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

/**
 * Magic and job combat administration: /magie (ether, debug, grimoire, setslot), /competencesadmin, /carquois; then
 * Alice (who, as Bob, has a character) casts with her wand's use key, facing a training dummy, with Bob beside her; last,
 * Bob, revived and made a mage, dashes ahead of her with his own wand (its third spell, chosen sneaking; a stone under
 * his path), into the cone of her push.
 */
class MagicCombatCommandsTest {
    /**
     * Bob's id as it appears in his saved file names under magic/ and players/.
     */
    static final String BOB = "faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b";
    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void run() throws Exception {
        RunDirs.seed(runDir, RunDirs.profile("Bob"), RunDirs.character("Bob"), RunDirs.profile("Alice"), RunDirs.character("Alice"));
        // Alice has a wand only from "/magie givebaton Alice" on, so setslot 4 before it is
        // refused and setslot 1 after it binds. The dummy is created before the first cast.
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
                "/carquois", "Bob: /carquois", "/magie upgrade archimage", "/dummy create",
                "/magie setslot 1 puits_ombre", "!use", "!wait 2", "/magie setslot 1 chaine_foudroyante", "!use", "!wait 2",
                "/magie setslot 1 cataclysme_ardent", "!use", "!wait 6", "/magie setslot 1 ether_horizon_brise", "!use", "!wait 3",
                "/magie setslot 1 coeur_du_monde", "!wait 2", "!use", "!wait 12",
                "/revive Bob", "/setjob Bob mage", "/magie setup Bob lumiere apprenti", "Bob: !slot 3", "Bob: !sneak", "Bob: !use",
                "Bob: !use", "Bob: !sneak", "/setblock 0 64 1 minecraft:stone", "Bob: !use", "/magie setslot 1 vague_maree", "!use",
                "Bob: !slot 1", "/magie bindbest Bob lumiere apprenti", "Bob: !slot 4", "Bob: !sneak", "Bob: !use");
        // A non-zero exit fails every test at once, with the full output as the message.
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
        // On a civilian the job resource is Effort, so setting it to 50 shows 50 out of 105, while
        // setting mana concerns only the Paladin.
        session.has("/competencesadmin combat Bob ressource 50", "civil · Effort 50/105");
        session.has("/competencesadmin debug on", "Diagnostic privé activé pour 3 minutes.");
        session.has("Bob: /competencesadmin debug on", "[to Bob] Unknown command");
    }

    @Test
    void masteryTreeGrantsPrerequisitesRemovesAndRefuses() throws Exception {
        session.has("/competencesadmin arbre Bob paladin points 5", "Paladin · niveau 1 · 5 points disponibles");
        session.has("/competencesadmin arbre Bob paladin points -1000", "Modification refusée");
        // Learning chatiment at level 2 also grants its prerequisite lame-consacree at level 1.
        session.has("/competencesadmin arbre Bob paladin apprendre chatiment 2", "Arbre mis à jour.",
                "lame-consacree · 1/3", "chatiment · 2/3");
        session.has("/competencesadmin arbre Bob paladin retirer chatiment", "chatiment · 0/3 · Non appris");
        // An unknown skill is refused with the same message that names rank and exclusive choices.
        session.has("/competencesadmin arbre Bob paladin apprendre inconnu 1", "Modification refusée : rang, choix exclusif");
        String saved = Files.readString(runDir.resolve("world/renrenix-rp/players/" + BOB + ".json"));
        // The file reflects the state after removal: lame-consacree stays at 1 and chatiment is no
        // longer at 2.
        assertTrue(saved.contains("\"lame-consacree\": 1") && !saved.contains("\"chatiment\": 2"), saved);
    }

    @Test
    void quiverNeedsTheArcherJobAndChestplate() {
        session.has("Bob: /carquois", "[to Bob] ✖ Le carquois nécessite le métier Archer et le plastron d’Archer équipé.");
    }

    @Test
    void aPushGrantsBobWhoDashedAheadItsKnockback() {
        String push = cast("vague_maree");
        // The push is the last spell bound, so its slice also takes in everything printed after
        // it; the check only looks for Bob's knockback from vague_maree.
        assertTrue(push.contains("[guard] Bob: KNOCKBACK duration=PT1.5S source=renrenix_rp:spell/vague_maree"), push);
    }

    @Test
    void aPullAtTheDummyGrantsBobItsKnockback() {
        String pull = cast("puits_ombre");
        assertTrue(pull.contains("[guard] Bob: KNOCKBACK duration=PT1.5S source=renrenix_rp:spell/puits_ombre"), pull);
    }

    @Test // Bob, beside Alice, is hit first; the bounce to the dummy keeps 78 % of 24
    void chainLightningBouncesFromBobToTheDummy() {
        String chain = cast("chaine_foudroyante");
        // 24 × 0.78 = 18.72, printed with a decimal comma and one digit as 18,7.
        assertTrue(chain.contains("[to Bob] Mort - Vous êtes en attente de réanimation.") && chain.contains("[to Alice] Dégâts infligés : 18,7"), chain);
    }

    @Test // its first pulse, after the 3-second opening, deals a quarter of 40, of which the burn keeps a quarter
    void grandSpellSessionPulsesOnTheDummyAfterItsOpening() {
        String grand = cast("cataclysme_ardent");
        assertTrue(grand.contains("✦ Cataclysme ardent lancé.") && grand.contains("[to Alice] Dégâts infligés : 7,5"), grand);
    }

    @Test
    void etherAnomalyStrikesTheDummy() {
        String anomaly = cast("ether_horizon_brise");
        assertTrue(anomaly.contains("✦ Horizon brisé lancé.") && anomaly.contains("[to Alice] Dégâts infligés : 40,0"), anomaly);
    }

    @Test // after its 2-second opening it strikes on every fourth pulse, 3 strikes in all: a quarter of 40, then the rest in two
    void coeurDuMondeDealsItsThreeStrikes() {
        String strikes = cast("coeur_du_monde");
        // The regex collects every damage figure in the slice in order and joins them with spaces.
        // 40 / 4 = 10, and the remaining 30 splits into 15 and 15, so the result must be exactly
        // "10,0 15,0 15,0".
        assertEquals("10,0 15,0 15,0", java.util.regex.Pattern.compile("Dégâts infligés : (\\S+)").matcher(strikes).results()
                .map(hit -> hit.group(1)).collect(java.util.stream.Collectors.joining(" ")), strikes);
    }

    /** Bob, holding no wand (his guild card), is given one (slot 4) whose slots hold the best spells of his element and rank. */
    @Test
    void bindbestGivesAWandWithItsSpellsBound() {
        // The slice starts at Bob's last "!use", the one after bindbest and his switch to slot 4,
        // so its replies come from the new wand.
        String use = session.output.substring(session.output.lastIndexOf("> Bob: !use"));
        assertTrue(use.contains("[to Bob] Sort 2 : Barrière lumineuse"), use);
    }

    /** What was printed from the spell's binding to slot 1 up to the next binding: its cast and the wait after it. */
    static String cast(String spell) {
        // The search text ends with a newline so that a spell whose name is the start of another's
        // cannot match the wrong binding. If the spell was never bound, start is -1 and substring
        // throws, which fails the test.
        int start = session.output.indexOf("> /magie setslot 1 " + spell + "\n");
        // The next binding is searched from start + 1 so the current line is skipped. When no
        // binding follows, as for vague_maree, the slice runs to the end of the output.
        int end = session.output.indexOf("> /magie setslot", start + 1);
        return session.output.substring(start, end < 0 ? session.output.length() : end);
    }
}
