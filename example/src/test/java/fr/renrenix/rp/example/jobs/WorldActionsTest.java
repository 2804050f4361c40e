package fr.renrenix.rp.example.jobs;

import fr.renrenix.rp.example.ExampleSession;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The players' actions in the world on a dedicated server (no client: each acts through its server handler), on a
 * scene set with the game's commands by Alice (operator, in creative); Alice and Bob have characters.
 */
class WorldActionsTest {
    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void play() throws Exception {
        RunDirs.seed(runDir, RunDirs.profile("Bob"), RunDirs.character("Bob"), RunDirs.profile("Alice"),
                "{\"playerCode\":42," + RunDirs.character("Alice").substring(1));
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "/gm1",
                "/give Alice renrenix_rp:table_magique 1",
                "/setblock 0 63 2 minecraft:stone",
                "!use 0 63 2",
                "Bob: !use 0 64 2",
                "Bob: /setblock 0 63 3 minecraft:stone",
                "!break 0 64 2",
                "Bob: !sneak",
                "/give Bob minecraft:lava_bucket 1",
                "Bob: !use",
                "/give Bob minecraft:water_bucket 1",
                "Bob: !slot 2",
                "Bob: !use 0 63 2",
                "/give Alice minecraft:oak_door 2",
                "!slot 2",
                "/setblock 3 63 2 minecraft:stone",
                "/setblock 2 63 2 minecraft:stone",
                "!use 3 63 2",
                "!use 2 63 2",
                "!use 3 64 2",
                "!use 2 64 2",
                "/camp pos1", "/camp pos2", "/propriete create maison 42 Maison Alpha",
                "/setblock 1 64 0 minecraft:stone", "/setblock 1 65 1 minecraft:stone",
                "/give Alice renrenix_rp:table_magique 1", "/gm0", "!slot 1", "!use 1 64 0", "!break 1 65 0", "!break 1 65 1",
                "/setjob Alice samurai", "/competencesadmin arbre Alice samurai apprendre degaine-rapide 1",
                "/competences equiper degaine-rapide", "/give Alice minecraft:iron_sword 1", "!slot 5",
                "/setblock 0 64 0 minecraft:stone", "/summon minecraft:zombie 0 65 3", "/competences utiliser 1",
                "/setjob Alice paladin", "/competencesadmin maitrise Alice paladin 8",
                "/competencesadmin arbre Alice paladin apprendre bouclier-de-foi 1", "/competencesadmin combat Alice mana 100",
                "/competences equiper bouclier-de-foi", "/give Alice minecraft:shield", "/give Bob minecraft:iron_sword",
                "Bob: !slot 3", "/armes set degats 100 Bob", "/competences utiliser 1", "!slot 6", "!use",
                "Bob: !attack Alice", "/competencesadmin combat Alice etat", "/armes set degats 10 Bob", "!slot 5",
                "Bob: !attack Alice", "/whois Alice",
                "/kill Bob");
    }

    @Test
    void theGameCommandsAreForOperators() {
        session.has("/setblock 0 63 2 minecraft:stone", "[to Alice] commands.setblock.success (0, 63, 2)");
        session.has("Bob: /setblock 0 63 3 minecraft:stone", "[to Bob] Unknown command");
    }

    @Test
    void aHeldBlockIsPlacedOnTheTopFaceThenAnotherPlayerUsesIt() {
        session.has("!use 0 63 2", "[block] 0 64 2 renrenix_rp:table_magique");
        session.has("Bob: !use 0 64 2", "[packet to Bob] renrenix_rp:open_magic_table");
    }

    @Test
    void aBlockIsBroken() {
        session.has("!break 0 64 2", "[block] 0 64 2 minecraft:air");
    }

    @Test
    void aPlayerSneaks() {
        session.has("Bob: !sneak", "[example] Bob sneaks");
    }

    @Test
    void aPlainPlayersLavaBucketIsRefused() {
        session.has("Bob: !use", "[to Bob] ✖ Vous ne pouvez pas placer d'eau ou de lave.");
    }

    @Test // the stone's use passes: the held bucket is used
    void aPlainPlayersWaterBucketUsedOnABlockIsRefused() {
        session.has("Bob: !use 0 63 2", "[to Bob] ✖ Vous ne pouvez pas placer d'eau ou de lave.");
    }

    @Test // Alice looks south: her left is east, so the door placed west of the first takes the other hinge
    void twoDoorsPlacedSideBySideOpenTogether() {
        session.has("!use 3 63 2", "[block] 3 64 2 minecraft:oak_door[half=lower,facing=south,open=false,hinge=left,powered=false]");
        session.has("!use 2 63 2", "[block] 2 64 2 minecraft:oak_door[half=lower,facing=south,open=false,hinge=right,powered=false]");
        session.has("!use 3 64 2", "[block] 3 64 2 minecraft:oak_door[half=lower,facing=south,open=true,hinge=left,powered=false]");
        // The second door was opened with the first: used, it shuts.
        session.has("!use 2 64 2", "[block] 2 64 2 minecraft:oak_door[half=lower,facing=south,open=false,hinge=right,powered=false]");
    }

    @Test // the property 0 65 0 -> 1 66 1 is Alice's (code 42); in survival she takes back what she placed in it
    void anOwnerBreaksABlockPlacedInTheProperty() {
        session.has("!use 1 64 0", "[block] 1 65 0 renrenix_rp:table_magique");
        session.has("!break 1 65 0", "[block] 1 65 0 minecraft:air");
        session.has("!break 1 65 1", "[to Alice] ✖ Ce bloc appartient à la construction d'origine et ne peut pas être détruit.");
    }

    @Test // Alice stands on the placed stone
    void aSamuraiOnTheGroundDrawsQuickly() {
        session.has("/competences utiliser 1", "[to Alice] ℹ Compétence : Dégainé rapide.");
    }

    /**
     * Alice, a paladin, wards herself (Égide, Ferveur 110 -> 79) and raises her shield: Bob's blow of 100 is blocked and
     * spends neither the ward's reserve nor her Ferveur; his next, of 10, her sword in hand, lands reduced by the ward:
     * 20 - (10 - 4) x 0.94 (Résilience).
     */
    @Test
    void aBlowTheShieldBlocksSpendsNoReduction() {
        session.has("/competencesadmin combat Alice etat", "Ferveur 79 ·", "Égide true");
        session.has("/whois Alice", "vie 14.4/");
    }

    @Test
    void killDownsAPlayerWithACharacter() {
        session.has("/kill Bob", "[to Bob] Mort - Vous êtes en attente de réanimation.", "[to Alice] commands.kill.success.single (Bob)");
    }
}
