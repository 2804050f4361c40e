package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.data.CharacterCreationGameModeManager;
import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.example.ClientSession;
import fr.renrenix.rp.magic.RenrenixMagicDamageContext;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1642;
import net.minecraft.class_1667;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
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

    /** The mastery experience in /competencesadmin info's answer. */
    static int experience(String info) {
        return Integer.parseInt(info.replaceAll("(?s).*Expérience : (\\d+)/.*", "$1"));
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

    /** Hugo (a character, in survival) stands at 600 65 600 facing south with a bow and 4 arrows; a stone block 6 blocks ahead. */
    static String archer(ClientSession s) {
        class_3222 hugo = ExtraPlayers.withCharacter(s, "Hugo");
        hugo.method_5808(600.5, 65, 600.5, 0.0F, 0.0F);
        hugo.method_31548().method_7394(new class_1799(class_1802.field_8102));
        hugo.method_31548().method_7394(new class_1799(class_1802.field_8107, 4));
        hugo.method_51469().method_8501(new class_2338(600, 66, 606), class_2246.field_10340.method_9564());
        return "";
    }

    /** The arrows in the world (where they are) and Hugo's arrows left. */
    static String arrows(ClientSession s) {
        StringBuilder out = new StringBuilder();
        for (class_1297 entity : s.player().method_51469().method_27909()) {
            if (entity instanceof class_1667) out.append("arrow at ").append(entity.method_24515().method_10263()).append(' ').append(entity.method_24515().method_10264()).append(' ').append(entity.method_24515().method_10260()).append('\n');
        }
        int left = 0;
        for (class_1799 stack : s.player("Hugo").method_31548().field_7547) if (stack.method_31574(class_1802.field_8107)) left += stack.method_7947();
        return out + "arrows left " + left;
    }

    /** Alice is hungry (10). */
    static String hungry(ClientSession s) {
        s.player().method_7344().method_7580(10);
        return "";
    }

    static String hunger(ClientSession s) {
        return "hunger " + s.player().method_7344().method_7586();
    }

    static String sleeping(ClientSession s) {
        return "day " + s.player().method_51469().method_8530() + " sleeping " + s.player().method_6113()
                + " resting " + fr.renrenix.rp.events.RpBedRest.resting(s.player());
    }

    /** The named player joins with a character, at the spawn, facing south, released into survival as its arrival does. */
    static String joins(ClientSession s, String name) {
        CharacterCreationGameModeManager.releaseAcknowledgedExisting(ExtraPlayers.withCharacter(s, name));
        return "";
    }

    /** A zombie 1.5 blocks ahead of the named player strikes once: what was printed, and the player's health before and after. */
    static String struck(ClientSession s, String name) {
        class_3222 player = s.player(name);
        class_1642 zombie = class_1299.field_6051.method_5883(player.method_51469());
        zombie.method_5814(player.method_23317(), player.method_23318(), player.method_23321() + 1.5);
        player.method_51469().method_8649(zombie);
        float before = player.method_6032();
        try {
            return s.printed(() -> zombie.method_6121(player)) + "health " + before + " -> " + player.method_6032();
        } finally {
            zombie.method_31472();
        }
    }

    /** Kenji arms his parry (his first active skill, as typed), and the zombie's blow comes two ticks later. */
    static String parried(ClientSession s) {
        class_3222 kenji = s.player("Kenji");
        String out = s.printed(() -> s.server().method_3734().method_44252(kenji.method_5671(), "/competences utiliser 1"));
        for (int tick = 0; tick < 2; tick++) s.server().method_3748(() -> true);
        return out + struck(s, "Kenji");
    }

    /**
     * A spell's hit as the cast's pipeline deals it to the training dummy, 12 asked under a ceiling of 5: the dummy's
     * reading sent at the cast's end, and whether the cast may earn progression.
     */
    static String spellOnTheDummy(ClientSession s) {
        class_3222 alice = s.player();
        RenrenixMagicDamageContext.begin(alice);
        try (var ceiling = RenrenixMagicDamageContext.limits(5.0F, 0.0F)) {
            TrainingDummyManager.nearest(alice).orElseThrow().method_5643(alice.method_48923().method_48815(alice, alice), 12.0F);
        }
        RenrenixMagicDamageContext.CastOutcome outcome = RenrenixMagicDamageContext.endAndTakeOutcome();
        return outcome.feedback().message().getString() + " progression " + outcome.progressionAllowed();
    }

    /** The quiver slot Alice has chosen (-1: none), what its first slot holds and the marking arrows in her inventory, on the server. */
    static String quiver(ClientSession s) {
        var quiver = fr.renrenix.rp.jobs.archer.ArcherQuiverInventory.storage(s.player());
        int held = 0;
        for (class_1799 stack : s.player().method_31548().field_7547) if (stack.method_31574(fr.renrenix.rp.items.ModItems.FLECHE_REPERAGE)) held += stack.method_7947();
        return "chosen " + quiver.selectedSlot() + ", " + quiver.method_5438(0).method_7947() + " left, " + held + " held";
    }

    /** Clicks the text where the open screen prints it (the pouch button's coin: its first). */
    static String clickText(ClientSession s, String text) {
        return s.clickText(text);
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
    void aHeldItemIsUsedInTheAirAndOnABlockWhoseUsePasses() {
        ClientSession.type("/give Alice renrenix_rp:cahier_recette");
        ClientSession.type("!slot 3");
        has(ClientSession.type("!use"), "Ce cahier ne contient aucune référence lisible.");
        has(ClientSession.type("!use 2 63 2"), "Ce cahier ne contient aucune référence lisible.");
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

    /** Out of bed (the bed taken away), Alice, now an archer, hits a training dummy bare-handed, then with an iron sword. */
    @Test
    @Order(10)
    void aHeldIronSwordDealsMoreThanTheBareHand() {
        ClientSession.type("/setblock -2 64 0 minecraft:air");
        ClientSession.type("/setblock -2 64 1 minecraft:air");
        ClientSession.type("/setjob Alice archer");
        ClientSession.type("/dummy create");
        ClientSession.type("!slot 5");
        has(ClientSession.type("!attack renrenix_rp:training_dummy"), "[to Alice] Dégâts infligés : 1,0");
        ClientSession.type("/give Alice minecraft:iron_sword");
        has(ClientSession.type("!attack renrenix_rp:training_dummy"), "[to Alice] Dégâts infligés : 6,0");
    }

    @Test
    @Order(11)
    void aChestplateUsedFromTheHandIsWornAndOpensTheQuiver() {
        has(ClientSession.type("/carquois"), "Le carquois nécessite le métier Archer et le plastron d’Archer équipé.");
        ClientSession.type("/give Alice renrenix_rp:archer_top");
        ClientSession.type("!slot 6");
        ClientSession.type("!use");
        String quiver = ClientSession.type("/carquois");
        has(quiver, "[screen] class_490");
        assertTrue(!quiver.contains("nécessite"), quiver);
        ClientSession.type("!close");
    }

    /**
     * The bow goes to the slot the chestplate left. Alice, an archer of mastery 6 standing where the bed was, draws it in
     * survival for 1.5 s with a marking arrow: the arrow (its flight and impact sent to her as visuals) hits a zombie
     * summoned ahead of her, which she marks, and her archer's shot earns her a point of mastery experience.
     */
    @Test
    @Order(12)
    void anArchersMarkingArrowHitsASummonedZombie() {
        ClientSession.type("/dummy remove");
        ClientSession.type("/give Alice minecraft:bow");
        ClientSession.type("/summon minecraft:zombie -2 64 5 {CustomName:'\"Cible\"'}");
        ClientSession.type("/competencesadmin xp Alice 1000");
        ClientSession.type("/give Alice renrenix_rp:fleche_reperage");
        String before = ClientSession.type("/competencesadmin info Alice");
        ClientSession.type("/gm0");
        has(ClientSession.type("!hold 1.5"), "[packet to Alice] renrenix_rp:archer_arrow_visual_v1", "[hud] Marque : Cible · 12 s");
        ClientSession.type("/gm1");
        String after = ClientSession.type("/competencesadmin info Alice");
        assertEquals(experience(before) + 1, experience(after), after);
    }

    /** Hugo's use key goes to his server handler: his arrow (one of his 4) stays stuck in the stone block it hit. */
    @Test
    @Order(13)
    void anArrowStaysStuckInTheBlockItHits() {
        ClientSession.inside(WorldActionsTest.class, "archer");
        ClientSession.type("Hugo: !hold 1");
        ClientSession.type("!wait 0.5");
        has(String.valueOf(ClientSession.inside(WorldActionsTest.class, "arrows")), "arrow at 600 66 605\narrows left 3");
    }

    /**
     * A drink of a recipe defined by staff, prepared from its bone at a public tavern's service point and collected into
     * the hotbar's seventh slot, held in use for its 32 ticks, is drunk: Alice's hunger goes up by 4.
     */
    @Test
    @Order(14)
    void aTavernDrinkHeldInUseIsDrunk() {
        String tavern = ClientSession.type("/taverne publique creer La Chope").replaceAll("(?s).*Taverne publique créée : (public:\\d+).*", "$1");
        ClientSession.type("/taverne point " + tavern);
        ClientSession.type("/taverne recette definir biere_blonde boisson commune 1 2 1 4 1.0 minecraft:bone*1");
        ClientSession.type("/give Alice minecraft:bone");
        has(ClientSession.type("/taverne preparer " + tavern + " biere_blonde"), "biere_blonde est en préparation.");
        ClientSession.type("!wait 1");
        has(ClientSession.type("/taverne recuperer"), "biere_blonde récupéré.");
        ClientSession.type("!slot 7");
        ClientSession.inside(WorldActionsTest.class, "hungry");
        ClientSession.type("!hold 2");
        has(String.valueOf(ClientSession.inside(WorldActionsTest.class, "hunger")), "hunger 14");
    }

    /** Her sword set to deal 8 to 12 (/armes set degats) hits a training dummy for a roll of that range; her bow set to 9: its arrow, 9. */
    @Test
    @Order(15)
    void weaponDamageSetByArmesIsDealtByTheSwordAndTheArrow() {
        ClientSession.type("/dummy create");
        ClientSession.type("!slot 5");
        ClientSession.type("/armes set degats 8-12");
        String hit = ClientSession.type("!attack renrenix_rp:training_dummy");
        double dealt = Double.parseDouble(hit.replaceAll("(?s).*Dégâts infligés : (\\d+),(\\d).*", "$1.$2"));
        assertTrue(dealt >= 8 && dealt <= 12, hit);
        ClientSession.type("!slot 6");
        ClientSession.type("/armes set degats 9");
        has(ClientSession.type("!hold 1.5"), "[to Alice] Dégâts infligés : 9,0");
    }

    @Test
    @Order(16)
    void aSpellsHitIsCutToItsCeilingAndADummyEarnsNoProgression() {
        assertEquals("Dégâts infligés : 5,0 progression false", String.valueOf(ClientSession.inside(WorldActionsTest.class, "spellOnTheDummy")));
    }

    /** Kenji, a samurai with the precise parry equipped and a sword in hand, parries the zombie's blow: no damage. */
    @Test
    @Order(17)
    void anArmedSamuraisParryStopsAZombiesBlow() {
        ClientSession.inside(WorldActionsTest.class, "joins", "Kenji");
        ClientSession.type("/setjob Kenji samurai");
        ClientSession.type("/competencesadmin maitrise Kenji samurai 8");
        ClientSession.type("/competencesadmin arbre Kenji samurai apprendre parade-precise 1");
        ClientSession.type("/give Kenji minecraft:iron_sword");
        ClientSession.type("Kenji: !slot 2");
        ClientSession.type("Kenji: /competences equiper parade-precise");
        has(String.valueOf(ClientSession.inside(WorldActionsTest.class, "parried")), "Parade précise réussie", "health 20.0 -> 20.0");
    }

    /** Perceval, a paladin with a sword, wards himself ("bouclier-de-foi"): the ward absorbs part of the zombie's blow of 2. */
    @Test
    @Order(18)
    void aPaladinsWardAbsorbsPartOfAZombiesBlow() {
        ClientSession.inside(WorldActionsTest.class, "joins", "Perceval");
        ClientSession.type("/setjob Perceval paladin");
        ClientSession.type("/competencesadmin maitrise Perceval paladin 8");
        ClientSession.type("/competencesadmin arbre Perceval paladin apprendre bouclier-de-foi 1");
        ClientSession.type("/give Perceval minecraft:iron_sword");
        ClientSession.type("Perceval: !slot 2");
        ClientSession.type("/competencesadmin combat Perceval mana 100");
        ClientSession.type("Perceval: /competences equiper bouclier-de-foi");
        ClientSession.type("Perceval: /competences utiliser 1");
        has(String.valueOf(ClientSession.inside(WorldActionsTest.class, "struck", "Perceval")), "health 20.0 -> 18.8");
    }

    /**
     * Gauvain, a knight with the shield mastery, raises his shield against a zombie: his block holds only on a perfect
     * parry, which needs a sword in hand and the shield in the other, so the blow lands.
     */
    @Test
    @Order(19)
    void aKnightsUntimedShieldLetsAZombiesBlowThrough() {
        ClientSession.inside(WorldActionsTest.class, "joins", "Gauvain");
        ClientSession.type("/setjob Gauvain chevalier");
        ClientSession.type("/competencesadmin maitrise Gauvain chevalier 8");
        ClientSession.type("/competencesadmin arbre Gauvain chevalier apprendre garde-renforcee 1");
        ClientSession.type("/competencesadmin arbre Gauvain chevalier apprendre maitrise-bouclier 1");
        ClientSession.type("/give Gauvain minecraft:shield");
        ClientSession.type("Gauvain: !slot 2");
        ClientSession.type("Gauvain: !use");
        has(String.valueOf(ClientSession.inside(WorldActionsTest.class, "struck", "Gauvain")), "health 20.0 -> 18.0");
    }

    /** Alice, a mage again with her iron sword in hand, uses a chipped anvil set by the server: her client sees it, so only its screen opens. */
    @Test
    @Order(20)
    void aServerSetAnvilReachesTheClientAndItsUseOpensItsScreenAlone() {
        ClientSession.type("/setjob Alice mage");
        ClientSession.type("!slot 5");
        ClientSession.type("/setblock 1 63 3 minecraft:chipped_anvil");
        String out = ClientSession.type("!use 1 63 3");
        ClientSession.type("!close");
        ClientSession.type("/setjob Alice archer");
        has(out, "[screen] ChippedAnvilScreen");
        assertTrue(!out.contains("Les mages ne peuvent pas utiliser d'épée"), out);
    }

    /** Alice in survival: her pouch's coins are neither drawn nor taken where its first slot lies while its drawer is closed. */
    @Test
    @Order(21)
    void theClosedPouchsCoinsAreNeitherDrawnNorTaken() {
        ClientSession.type("/gm0");
        ClientSession.type("/givemoney Alice or 6");
        String closed = ClientSession.type("!key E");
        ClientSession.type("!click 619 232");
        assertTrue(closed.contains("[screen] class_490") && !closed.contains("@ 619,232"), closed);
        has(String.valueOf(ClientSession.inside(WorldActionsTest.class, "clickText", "Pièce d'or astrakanienne")), "[screen]   6 or  ·  0 argent  @");
    }

    /** The coins she takes from the open pouch drawer's first slot onto the cursor go back into the pouch as the inventory closes. */
    @Test
    @Order(22)
    void coinsHeldAsTheInventoryClosesGoBackToThePouch() {
        ClientSession.type("!click 549 232");
        ClientSession.type("!close");
        has(ClientSession.type("/renrenix info Alice"), "Monnaie : 120");
    }

    /**
     * With the quiver drawer open, her marking arrows are put in its first slot (where the pouch's was) by clicks; a
     * click on that slot chooses it, and her next shot with the bow takes an arrow from there.
     */
    @Test
    @Order(23)
    void aQuiverSlotChosenByAClickFeedsTheNextShot() {
        ClientSession.type("/give Alice renrenix_rp:fleche_reperage 4");
        ClientSession.type("/carquois");
        ClientSession.inside(WorldActionsTest.class, "clickText", "Flèche de repérage");
        ClientSession.type("!click 549 232");
        ClientSession.type("!click 549 232");
        has(String.valueOf(ClientSession.inside(WorldActionsTest.class, "quiver")), "chosen 0, 4 left");
        ClientSession.type("!close");
        ClientSession.type("!slot 6");
        ClientSession.type("!hold 1");
        has(String.valueOf(ClientSession.inside(WorldActionsTest.class, "quiver")), "chosen 0, 3 left");
        ClientSession.type("/gm1");
    }

    /** With the quiver drawer open again, a Shift-click on its first slot moves the 3 arrows left back to her inventory. */
    @Test
    @Order(24)
    void aShiftClickOnAQuiverSlotMovesItsArrowsToTheInventory() {
        ClientSession.type("/carquois");
        ClientSession.type("!click 549 232 SHIFT");
        has(String.valueOf(ClientSession.inside(WorldActionsTest.class, "quiver")), "0 left, 3 held");
        ClientSession.type("!close");
    }

    @Test
    @Order(30)
    void killDownsThePlayerAndTheClientShowsTheDownedScreen() {
        has(ClientSession.type("/kill Alice"), "[to Alice] commands.kill.success.single (Alice)", "[screen] Downed");
    }
}
