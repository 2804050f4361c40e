package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.example.ClientSession;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Alice's actions in the world through her client (the interaction manager sends the game's packets), on a scene set
 * with the game's commands: her character is created first on its screen, and she plays in creative (/gm1).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldActionsTest {
    static void has(String out, String... expected) {
        for (String text : expected) assertTrue(out.contains(text), out + "\nexpected: " + text);
    }

    @BeforeAll
    static void character() {
        ClientSession.inside(HtmlScreensTest.class, "adventurer");
        ClientSession.type("/gm1");
    }

    // ---- inside the game loader

    /** The health of the nearest entity of that name. */
    static String health(ClientSession s, String name) {
        for (class_1297 entity : s.player().method_51469().method_27909()) {
            if (entity instanceof class_1309 living && entity.method_5477().getString().equals(name)) return "health " + living.method_6032();
        }
        return "no " + name;
    }

    static String slot(ClientSession s) {
        return "slot " + s.player().method_31548().field_7545;
    }

    static String sneaking(ClientSession s) {
        return "sneaking " + s.player().method_5715();
    }

    static String sleeping(ClientSession s) {
        return "day " + s.player().method_51469().method_8530() + " sleeping " + s.player().method_6113()
                + " resting " + fr.renrenix.rp.events.RpBedRest.resting(s.player());
    }

    // ---- tests

    /** Her guild card fills the first hotbar slot: the table goes to the second, which she chooses. */
    @Test
    @Order(1)
    void aGivenMagicTableIsPlacedThenUsed() {
        ClientSession.type("/give Alice renrenix_rp:table_magique 1");
        ClientSession.type("!slot 2");
        has(String.valueOf(ClientSession.inside(WorldActionsTest.class, "slot")), "slot 1");
        ClientSession.type("/setblock 2 63 2 minecraft:stone");
        has(ClientSession.type("!use 2 63 2"), "[block] 2 64 2 renrenix_rp:table_magique");
        has(ClientSession.type("!use 2 64 2"), "[packet to Alice] renrenix_rp:open_magic_table", "[screen] MagicTableHtmlScreen");
        ClientSession.type("!close");
    }

    @Test
    @Order(2)
    void anNpcOpensItsMenu() {
        ClientSession.type("/pnj create banque Banquier Gamma");
        has(ClientSession.type("!use Banquier Gamma"), "[packet to Alice] renrenix_rp:open_bank_menu", "[screen] BankMenuHtmlScreen");
        ClientSession.type("!close");
    }

    @Test
    @Order(3)
    void aSummonedMobIsAttacked() {
        ClientSession.type("/autoriseapparition minecraft:zombie -6 60 -6 6 70 6");
        has(ClientSession.type("/summon minecraft:zombie 1 64 1 {CustomName:'\"Zed\"'}"), "commands.summon.success (Zed)");
        ClientSession.type("!attack Zed");
        String health = String.valueOf(ClientSession.inside(WorldActionsTest.class, "health", "Zed"));
        assertTrue(health.startsWith("health ") && !health.equals("health 20.0"), health);
    }

    @Test
    @Order(4)
    void theAttackKeyBreaksABlock() {
        ClientSession.type("/setblock 3 64 0 minecraft:stone");
        has(ClientSession.type("!break 3 64 0"), "[block] 3 64 0 minecraft:air");
    }

    @Test
    @Order(5)
    void aHeldItemIsUsedInTheAir() {
        ClientSession.type("/give Alice renrenix_rp:cahier_recette");
        ClientSession.type("!slot 3");
        has(ClientSession.type("!use"), "Ce cahier ne contient aucune référence lisible.");
    }

    @Test
    @Order(6)
    void theSneakKeyReachesTheServer() {
        has(ClientSession.type("!sneak"), "[example] Alice sneaks");
        has(String.valueOf(ClientSession.inside(WorldActionsTest.class, "sneaking")), "sneaking true");
        ClientSession.type("!sneak");
    }

    @Test
    @Order(7)
    void inSurvivalTheClientAsksTheServerBeforeMiningAnOreNode() {
        ClientSession.type("/setblock 4 64 0 minecraft:diamond_ore");
        ClientSession.type("/renrenix ressources mines create Mine -10 60 -10 10 70 10");
        ClientSession.type("/renrenix ressources nodes add 1 4 64 0");
        ClientSession.type("/gm0");
        has(ClientSession.type("!break 4 64 0"), "[packet to Alice] renrenix_rp:mining_permission_v1");
        ClientSession.type("/gm1");
    }

    @Test
    @Order(8)
    void aPlacedBedGivesRest() {
        ClientSession.type("/setblock -2 63 0 minecraft:stone");
        ClientSession.type("/give Alice minecraft:red_bed");
        ClientSession.type("!slot 4");
        has(ClientSession.type("!use -2 63 0"), "[block] -2 64 0 minecraft:red_bed[facing=south,part=foot");
        ClientSession.type("!use -2 64 0");
        has(String.valueOf(ClientSession.inside(WorldActionsTest.class, "sleeping")), "day true sleeping true resting true");
    }

    @Test
    @Order(9)
    void killDownsThePlayerAndTheClientShowsTheDownedScreen() {
        has(ClientSession.type("/kill Alice"), "[to Alice] commands.kill.success.single (Alice)", "[screen] Downed");
    }
}
