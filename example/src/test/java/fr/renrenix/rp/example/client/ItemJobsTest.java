/*
 * Checks the mod's item use hooks from inside a running game. Each scenario method arranges
 * players, blocks and stacks through a ClientSession, uses an item through use() or an entity
 * interaction, and returns everything printed. Each JUnit test asks ClientSession.inside to run
 * one scenario by name and checks its output for expected substrings. The scenarios share the
 * session's players, Alice and Bob, so each one empties the hands it filled and restores any
 * sneaking or position it changed.
 */
package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.camp.CampTokenItem;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.entity.RenrenixNpcEntity;
import fr.renrenix.rp.example.ClientSession;
import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.items.ModItems;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

/** The mod's items used as the game uses them: stack in hand, then the item's use hook on the server. */
class ItemJobsTest {
    /**
     * Runs the named static method inside the game and turns its result into text with
     * String.valueOf, so a null result becomes "null". Each expected piece must appear somewhere
     * in that text, in any order. The failure message carries the method name and the whole
     * output.
     */
    static void has(String method, String... expected) {
        String out = String.valueOf(ClientSession.inside(ItemJobsTest.class, method));
        for (String text : expected) assertTrue(out.contains(text), method + " -> " + out);
    }

    // ---- inside the game loader

    /** Puts the stack in the player's main hand, uses it (right click in the air), off hand emptied after. */
    static String use(ClientSession s, class_3222 player, class_1799 stack, boolean sneaking) {
        // The stack goes into the main hand before the use call, because that call is made with
        // the main hand.
        player.method_6122(class_1268.field_5808, stack);
        player.method_5660(sneaking);
        try {
            // Only what is printed while the lambda runs is captured: the chat lines the item
            // sends, then "result" and the name of the use result, such as "result field_5814".
            return s.printed(() -> System.out.println("result " + stack.method_7909().method_7836(player.method_51469(), player, class_1268.field_5808).method_5467()));
        } finally {
            // The finally block clears the sneaking flag and both hands even when the use throws.
            // Without it the next scenario on the same player would start crouching or still
            // holding this stack. The off hand is emptied as well because some scenarios put a
            // wand there.
            player.method_5660(false);
            player.method_6122(class_1268.field_5808, class_1799.field_8037);
            player.method_6122(class_1268.field_5810, class_1799.field_8037);
        }
    }

    /**
     * Alice has no camp zone, so the kit is refused with "Le campement ne peut être établi ici".
     */
    static String campKitWithoutToken(ClientSession s) {
        return use(s, s.player(), new class_1799(CampTokenItem.ITEM), false);
    }

    /** Alice records a two-block camp model (41) and its zone (42) and gives Bob a kit; Bob uses it at the zone's anchor. */
    static String campKitInItsZone(ClientSession s) {
        class_3222 alice = s.player(), bob = s.player("Bob");
        class_3218 world = alice.method_51469();
        world.method_8501(new class_2338(500, 64, 500), class_2246.field_10340.method_9564());
        world.method_8501(new class_2338(501, 64, 500), class_2246.field_10340.method_9564());
        // The corners (500,64,500) and (501,65,501) enclose the two stone blocks placed just
        // above, and camp 41 is recorded from this selection.
        DungeonSelectionManager.setFirst(alice, new class_2338(500, 64, 500));
        DungeonSelectionManager.setSecond(alice, new class_2338(501, 65, 501));
        StringBuilder out = new StringBuilder(s.line("/camp enregistrer 41"));
        // This second selection runs from x and z 510 to 520 and from y 64 to 70. It becomes zone
        // 42, with its anchor at 512 64 512.
        DungeonSelectionManager.setFirst(alice, new class_2338(510, 64, 510));
        DungeonSelectionManager.setSecond(alice, new class_2338(520, 70, 520));
        out.append(s.line("/camp zone 42 41 512 64 512")).append(s.line("/camp donner Bob 41"));
        // The kit that "/camp donner" put in Bob's inventory is looked up by item. orElseThrow
        // fails the scenario if no kit was given.
        class_1799 kit = bob.method_31548().field_7547.stream().filter(stack -> stack.method_31574(CampTokenItem.ITEM)).findFirst().orElseThrow();
        bob.method_31548().method_7378(kit);
        // Bob's position is saved here and restored once both uses are done.
        class_243 at = bob.method_19538();
        // At x and z 515.5 Bob stands inside the 510 to 520 zone.
        bob.method_5814(515.5, 64, 515.5);
        // The copy is taken before the first use, so a second stack with the same token is left
        // after the kit is consumed. Using it must be refused, which shows the kit works only
        // once.
        class_1799 sameToken = kit.method_7972();
        // The expected output is the build message, "result field_5812" and "kits left 0",
        // followed by the copy's refusal.
        out.append(use(s, bob, kit, false)).append("kits left ").append(kit.method_7947()).append('\n').append(use(s, bob, sameToken, false));
        bob.method_5814(at.field_1352, at.field_1351, at.field_1350);
        return out.toString();
    }

    static String manaCrystalWithoutWand(ClientSession s) {
        // Bob holds only the crystal and has no wand anywhere, so it is refused.
        return use(s, s.player("Bob"), new class_1799(ModItems.CRISTAL_MANA, 3), false);
    }

    static String manaCrystalRechargesOffhandWand(ClientSession s) {
        class_3222 alice = s.player();
        class_1799 crystal = new class_1799(ModItems.CRISTAL_MANA, 3);
        class_1799 wand = new class_1799(ModItems.BATON_RENRENIX);
        // The wand is normalized before its mana is set.
        MagicWandItem.normalize(wand);
        MagicWandItem.setMana(wand, 10);
        alice.method_6122(class_1268.field_5810, wand);
        // The mana is read from the same wand stack after the crystals are used. The test expects
        // 130, which is 120 more than the 10 set above.
        return use(s, alice, crystal, false) + "mana " + MagicWandItem.getMana(wand);
    }

    static String wandNeedsMagicSkills(ClientSession s) {
        return use(s, s.player("Bob"), new class_1799(ModItems.BATON_RENRENIX), false);
    }

    static String blankSpellBookCrouching(ClientSession s) {
        // The true argument makes Alice crouch while she uses the blank spell book.
        return use(s, s.player(), new class_1799(ModItems.GRIMOIRE_SORT), true);
    }

    static String tomeAddsMasteryToTheWand(ClientSession s) {
        class_3222 alice = s.player();
        alice.method_6122(class_1268.field_5810, new class_1799(ModItems.BATON_RENRENIX));
        // The tome is used twice with the wand in the off hand. The test checks only for the
        // mastery message.
        return use(s, alice, new class_1799(ModItems.TOME_MAITRISE_MAGIQUE), false) + use(s, alice, new class_1799(ModItems.TOME_MAITRISE_MAGIQUE), false);
    }

    static String blankManuscript(ClientSession s) {
        return use(s, s.player(), new class_1799(ModItems.CAHIER_RECETTE), false);
    }

    static String sacredFlaskForANonPaladin(ClientSession s) {
        return use(s, s.player("Bob"), new class_1799(ModItems.FIOLE_MANA_CONSACREE), false);
    }

    static String vialForANonAlchemist(ClientSession s) {
        return use(s, s.player("Bob"), new class_1799(ModItems.FIOLE_INCENDIAIRE), false);
    }

    static String shamanItemsForANonShaman(ClientSession s) {
        // Each use() call empties Bob's hands, so the three shaman items are tried one at a time.
        return use(s, s.player("Bob"), new class_1799(ModItems.SHAMAN_FOCUS), false)
                + use(s, s.player("Bob"), new class_1799(ModItems.SHAMAN_ETHER_RELIC), false)
                + use(s, s.player("Bob"), new class_1799(ModItems.SHAMAN_FIRE_RELIC), false);
    }

    static String unknownTavernProduct(ClientSession s) {
        return use(s, s.player("Bob"), new class_1799(ModItems.PRODUIT_TAVERNIER), false);
    }

    /** Emile (with a character) dies and lies downed; Alice uses the grimoire on his corpse, first standing, then crouching. */
    static String reviveGrimoireOnACorpse(ClientSession s) {
        // Emile has a character, so he lies downed when he dies and leaves a corpse entity.
        class_3222 emile = ExtraPlayers.withCharacter(s, "Emile"), alice = s.player();
        emile.method_5814(300, 64, 300);
        // A hit of 100 damage with the first damage source is enough to bring him down.
        emile.method_5643(emile.method_48923().method_48830(), 100.0F);
        // The corpse is searched within 3 blocks around Emile's bounding box. get(0) throws if no
        // corpse was found.
        RenrenixNpcEntity corpse = emile.method_51469().method_8390(RenrenixNpcEntity.class, emile.method_5829().method_1014(3), DeathManager::isCorpse).get(0);
        class_1799 grimoire = new class_1799(ModItems.GRIMOIRE_REANIMATION);
        alice.method_6122(class_1268.field_5808, grimoire);
        try {
            // The first interaction is made standing. The test expects the hint to crouch and the
            // result field_5812.
            return s.printed(() -> System.out.println("standing " + grimoire.method_7909().method_7847(grimoire, alice, corpse, class_1268.field_5808)))
                    + s.printed(() -> {
                        // Sneaking is switched on and off inside the second printed block, so only
                        // the crouching interaction sees it. The crouching use should start the
                        // revival at 0%.
                        alice.method_5660(true);
                        System.out.println("crouching " + grimoire.method_7909().method_7847(grimoire, alice, corpse, class_1268.field_5808));
                        alice.method_5660(false);
                    });
        } finally {
            alice.method_6122(class_1268.field_5808, class_1799.field_8037);
        }
    }

    static String blankDocument(ClientSession s) {
        return use(s, s.player(), new class_1799(ModItems.DOCUMENT_RP), false);
    }

    // ---- tests

    /** Alice holds an iron helmet (or nothing, with "off"). */
    static String helmet(ClientSession s, String off) {
        // An empty argument puts an iron helmet in Alice's hand, and "off" empties it.
        s.player().method_6122(class_1268.field_5808, off.isEmpty() ? new class_1799(class_1802.field_8743) : class_1799.field_8037);
        // The empty string is returned so that inside has a result.
        return "";
    }

    @Test
    void armorInfoShowsTheIronHelmetsDurability() {
        // The command is typed between putting the helmet on and taking it off. The helmet is
        // cleared before the assertion, so a failed check does not leave it in Alice's hand.
        ClientSession.inside(ItemJobsTest.class, "helmet", "");
        String info = ClientSession.type("/armure info");
        ClientSession.inside(ItemJobsTest.class, "helmet", "off");
        // The check looks for an iron helmet at full durability, 165 out of 165.
        assertTrue(info.contains("Durabilité : 165 / 165"), info);
    }

    @Test
    void campKitWithoutItsTokenCannotEstablish() {
        has("campKitWithoutToken", "[to Alice] ", "Le campement ne peut être établi ici");
    }

    @Test
    void campKitEstablishesTheCampInItsZoneOnce() {
        // The last two pieces pin the order: the build message, then the result, then "kits left
        // 0", and finally the copy's refusal.
        has("campKitInItsZone", "[to Alice] ℹ Zone 42 autorisée pour le camp 41.", "[to Alice] ℹ Kit à usage unique remis.",
                "[to Bob] ℹ Construction du camp 41 ; votre kit est consommé.\nresult field_5812\nkits left 0",
                "kits left 0\n[to Bob] ℹ Le campement ne peut être établi ici");
    }

    @Test
    void manaCrystalNeedsAWand() {
        has("manaCrystalWithoutWand", "[to Bob] ", "Aucun Bâton d'Renrenix trouvé dans vos mains ou votre sac.");
    }

    @Test
    void manaCrystalRechargesTheWand() {
        has("manaCrystalRechargesOffhandWand", "Cristal absorbé : +", "mana 130");
    }

    @Test
    void wandRefusesAPlayerWithoutMagicSkills() {
        has("wandNeedsMagicSkills", "[to Bob] ", "Vous n'avez pas les compétences pour utiliser un bâton de magie.");
    }

    @Test
    void blankSpellBookTeachesNothing() {
        has("blankSpellBookCrouching", "Ce grimoire ne contient aucun sort lisible.");
    }

    @Test
    void masteryTomeAdvancesTheWand() {
        has("tomeAddsMasteryToTheWand", "Maîtrise du bâton : ");
    }

    @Test
    void blankRecipeManuscriptIsUnreadable() {
        has("blankManuscript", "Ce cahier ne contient aucune référence lisible.", "result field_5814");
    }

    @Test
    void sacredManaFlaskIsForPaladins() {
        has("sacredFlaskForANonPaladin", "[to Bob] ", "Cette fiole exige la voie du Paladin.", "result field_5814");
    }

    @Test
    void alchemyVialIsForAlchemists() {
        has("vialForANonAlchemist", "[to Bob] ", "Seul un Alchimiste en", "result field_5814");
    }

    @Test
    void shamanFocusAndRelicsAreForShamans() {
        has("shamanItemsForANonShaman", "Seul un Chaman peut éveiller le Cœur des Esprits.",
                "Seul un Chaman peut lier son Cœur à cette relique.", "Seul un Chaman peut éveiller cette relique.");
    }

    @Test
    void tavernProductWithoutRecipeIsRefused() {
        has("unknownTavernProduct", "Ce produit n'est plus reconnu par le registre des tavernes.", "result field_5814");
    }

    @Test
    void reviveGrimoireStartsARevivalWhenCrouching() {
        // The hint is expected before the standing result, and the revival progress before the
        // crouching result.
        has("reviveGrimoireOnACorpse", "[to Alice] Accroupissez-vous et clic droit avec le grimoire pour réanimer.\nstanding field_5812",
                "[to Alice] ✚ Réanimation en cours : 0%", "crouching field_5812");
    }

    @Test
    void blankDocumentSaysSo() {
        has("blankDocument", "Document vierge.");
    }
}
