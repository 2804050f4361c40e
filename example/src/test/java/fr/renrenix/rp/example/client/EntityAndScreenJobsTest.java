package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.blocks.ModBlocks;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.data.GuildDoorManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.entity.AlchemyPreparationEntity;
import fr.renrenix.rp.entity.BenchSeatEntity;
import fr.renrenix.rp.entity.ModEntities;
import fr.renrenix.rp.entity.RenrenixNpcEntity;
import fr.renrenix.rp.entity.ShamanSpiritEntity;
import fr.renrenix.rp.entity.TrainingDummyEntity;
import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.example.ClientSession;
import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.jobs.alchemist.AlchemyCombatManager;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritForm;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritType;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.visual.MagicProjectileEntity;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2824;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_1934;
import net.minecraft.class_2350;
import net.minecraft.class_4185;
import org.junit.jupiter.api.Test;

/** The mod's entities as the host runs them (attack packet, ticks, thrown items), and the native client screens opened by their openers. */
class EntityAndScreenJobsTest {
    static void has(String method, String... expected) {
        String out = String.valueOf(ClientSession.inside(EntityAndScreenJobsTest.class, method));
        for (String text : expected) assertTrue(out.contains(text), method + " -> " + out);
    }

    // ---- inside the game loader

    /** Nadia places a dummy and hits it through the attack packet; then it is pushed off its anchor and ticks. */
    static String dummy(ClientSession s) {
        class_3222 nadia = ExtraPlayers.withCharacter(s, "Nadia");
        nadia.method_5808(1000.5, 64, 1000.5, 0.0F, 0.0F);
        TrainingDummyEntity dummy = TrainingDummyManager.create(nadia).orElseThrow();
        class_243 anchor = dummy.method_19538();
        String out = s.printed(() -> nadia.field_13987.method_12062(class_2824.method_34206(dummy, false)));
        String hit = "health " + dummy.method_6032() + "/" + dummy.method_6063() + " hurt " + dummy.field_6235;
        dummy.method_5814(anchor.field_1352 + 3, anchor.field_1351, anchor.field_1350);
        dummy.method_5773();
        return out + hit + " attacker " + dummy.method_6065().method_5820() + " anchored " + dummy.method_19538().equals(anchor) + " hits " + TrainingDummyManager.stats(nadia).orElseThrow().hitCount();
    }

    /** A passer-by NPC created over stone falls below the world: its tick brings it back onto the ground under its anchor. */
    static String npcFall(ClientSession s) {
        class_3222 alice = s.player();
        class_3218 world = alice.method_51469();
        class_243 at = alice.method_19538();
        world.method_8501(new class_2338(1020, 63, 1000), class_2246.field_10340.method_9564());
        alice.method_5814(1020.5, 64, 1000.5);
        String created = s.line("/pnj create decor Passant Beta");
        alice.method_5814(at.field_1352, at.field_1351, at.field_1350);
        RenrenixNpcEntity npc = (RenrenixNpcEntity) world.method_14190(UUID.fromString(HtmlScreensTest.named(s, "Passant Beta").entityUuid));
        npc.method_5814(1020.5, -90, 1000.5);
        npc.method_5773();
        return created + "at " + npc.method_19538();
    }

    /** Oscar sits on a bench and gets up: the empty seat removes itself; seated again, the bench is broken: he is put down. */
    static String benchSeat(ClientSession s) {
        class_3222 oscar = ExtraPlayers.withCharacter(s, "Oscar");
        class_2338 pos = BlockJobsTest.place(oscar, ModBlocks.BANC_RENRENIX, 1040, 64, 1000);
        BlockJobsTest.click(s, oscar, pos, false);
        BenchSeatEntity seat = (BenchSeatEntity) oscar.method_5854();
        oscar.method_5848();
        seat.method_5773();
        BlockJobsTest.click(s, oscar, pos, false);
        BenchSeatEntity again = (BenchSeatEntity) oscar.method_5854();
        oscar.method_51469().method_8501(pos, class_2246.field_10124.method_9564());
        again.method_5773();
        return "empty seat removed " + seat.method_31481() + " broken bench seat removed " + again.method_31481() + " riding " + oscar.method_5765();
    }

    /** A spirit bound to Alice (no shaman) appears: Quentin's hit is refused while it appears; its next tick dismisses it. */
    static String spirit(ClientSession s) {
        class_3222 alice = s.player(), quentin = ExtraPlayers.withCharacter(s, "Quentin");
        class_3218 world = alice.method_51469();
        ShamanSpiritEntity spirit = ModEntities.SHAMAN_SPIRIT.method_5883(world);
        spirit.method_5814(1060.5, 65, 1000.5);
        spirit.configure(alice, ShamanSpiritType.HEALING, ShamanSpiritForm.MINOR, 1, 0, 30.0F, 2.0F, 0L);
        world.method_8649(spirit);
        quentin.method_5814(1061.5, 65, 1000.5);
        quentin.field_13987.method_12062(class_2824.method_34206(spirit, false));
        String out = spirit.getSpiritAction() + " health " + spirit.method_6032() + "/" + spirit.method_6063();
        spirit.method_5773();
        return out + " removed " + spirit.method_31481();
    }

    /** Rosa, an alchemist, throws an incendiary vial at her feet: it flies, lands on the stone and leaves a zone. */
    static String preparation(ClientSession s) {
        class_3222 rosa = ExtraPlayers.withCharacter(s, "Rosa");
        RpDataManager.get(rosa).setCombatJob("alchimiste");
        class_3218 world = rosa.method_51469();
        world.method_8501(new class_2338(1080, 63, 1000), class_2246.field_10340.method_9564());
        rosa.method_5808(1080.5, 64, 1000.5, 0.0F, 90.0F);
        String used = ItemJobsTest.use(s, rosa, new class_1799(ModItems.FIOLE_INCENDIAIRE), false);
        AlchemyPreparationEntity vial = world.method_8390(AlchemyPreparationEntity.class, rosa.method_5829().method_1014(3), e -> true).get(0);
        String flying = AlchemyCombatManager.debug(rosa);
        for (int tick = 0; tick < 20 && !vial.method_31481(); tick++) vial.method_5773();
        return used + flying + "\nlanded " + vial.method_31481() + "\n" + AlchemyCombatManager.debug(rosa);
    }

    /** Sami, a mage, starts an incantation: its cast visual is spawned on him and follows him when he moves. */
    static String castVisual(ClientSession s) {
        class_3222 sami = ExtraPlayers.withCharacter(s, "Sami");
        RpDataManager.get(sami).setCombatJob("mage");
        MagicManager.learn(sami, "trait_astral");
        class_1799 wand = new class_1799(ModItems.BATON_RENRENIX);
        MagicWandItem.normalize(wand);
        MagicWandItem.setSpell(wand, 0, "trait_astral");
        sami.method_5814(1100.5, 64, 1100.5);
        sami.method_6122(class_1268.field_5808, wand);
        try {
            String cast = "cast " + MagicManager.cast(sami, wand);
            MagicProjectileEntity visual = sami.method_51469().method_8390(MagicProjectileEntity.class, sami.method_5829().method_1014(4),
                    candidate -> "cast".equals(candidate.shape())).get(0);
            sami.method_5814(1102.5, 64, 1100.5);
            visual.method_5773();
            return cast + " " + visual.spellId() + " follows " + visual.method_19538().equals(sami.method_19538());
        } finally {
            sami.method_6122(class_1268.field_5808, class_1799.field_8037);
        }
    }

    /**
     * Alice picks a guild door's lock (DoorJobsTest's door), staying at the door with the lockpick in hand as the
     * session asks: the screen opens; a click on its action button tries the first pin (SPACE would arm the jump
     * guard, which reads the physical key through GLFW's native library, absent here).
     */
    static String lockpick(ClientSession s) {
        HtmlScreensTest.adventurer(s); // a player without a character waits as a spectator
        class_3222 alice = s.player();
        class_1799 held = alice.method_6047();
        class_243 at = alice.method_19538();
        class_1934 mode = alice.field_13974.method_14257();
        try {
            class_2338 pos = DoorJobsTest.door(alice, 1120, 64, 1000);
            GuildDoorManager.add(s.server(), alice.method_51469(), pos, "Alice");
            alice.method_5814(1120.5, 64, 998.5);
            alice.method_7336(class_1934.field_9215);
            alice.method_6122(class_1268.field_5808, new class_1799(ModItems.CROCHETEUR));
            class_3965 hit = new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false);
            String opened = s.printed(() -> alice.field_13974.method_14262(alice, alice.method_51469(), alice.method_6047(), class_1268.field_5808, hit))
                    + s.second() + s.screen();
            class_4185 action = s.client().field_1755.method_25396().stream().filter(child -> child instanceof class_4185 button
                    && button.method_25369().getString().startsWith("Aligner")).map(child -> (class_4185) child).findFirst().orElseThrow();
            String tried = s.line("!click " + (action.method_46426() + action.method_25368() / 2) + " " + (action.method_46427() + action.method_25364() / 2)) + s.screen();
            if (s.client().field_1755 != null) s.line("!close");
            // the server judges the pin (the cursor moves on the clock): the pick breaks or the first pin holds
            return opened + "\n---\nanswered " + (tried.contains("Le crochet s’est brisé.") || tried.contains("doré · 1/4"));
        } finally {
            alice.method_6122(class_1268.field_5808, held);
            alice.method_7336(mode);
            alice.method_5814(at.field_1352, at.field_1351, at.field_1350);
        }
    }

    /**
     * Alice (an adventurer: a spectator's clicks are refused) uses a chipped anvil set beside her: the server opens it and
     * her client shows the mod's repair screen. By clicks she puts her worn wand in the equipment slot and an arcane stone
     * in the material slot (under their printed labels), and takes the result back to her bag.
     */
    static String chippedAnvil(ClientSession s) {
        HtmlScreensTest.adventurer(s);
        class_3222 alice = s.player();
        class_1799 worn = new class_1799(ModItems.BATON_RENRENIX);
        MagicWandItem.normalize(worn);
        worn.method_7974(5);
        alice.method_31548().method_7394(worn);
        alice.method_31548().method_7394(new class_1799(ModItems.PIERRE_ARCANIQUE));
        class_2338 pos = alice.method_24515().method_10069(2, 0, 0);
        String xyz = pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
        s.line("/setblock " + xyz + " minecraft:chipped_anvil");
        String out = s.line("!use " + xyz);
        String bag = at(s.screen(), "Bâton d'Renrenix");
        out += s.line("!click " + bag) + s.line("!click 251 177") + s.line("!click " + at(s.screen(), "Pierre arcanique")) + s.line("!click 426 177");
        out += s.line("!click 601 177") + s.line("!click " + bag);
        s.line("!close");
        int damage = -1, stones = 0;
        for (int slot = 0; slot < alice.method_31548().method_5439(); slot++) {
            class_1799 stack = alice.method_31548().method_5438(slot);
            if (stack.method_31574(ModItems.BATON_RENRENIX)) damage = stack.method_7919();
            if (stack.method_31574(ModItems.PIERRE_ARCANIQUE)) stones += stack.method_7947();
        }
        return out + "\nwand damage " + damage + " stones " + stones;
    }

    /** The first printed place of the text on a printed screen, as "X Y" for "!click". */
    static String at(String printed, String text) {
        java.util.regex.Matcher found = java.util.regex.Pattern.compile("(?m)^(?:\\[screen]   )?" + java.util.regex.Pattern.quote(text) + "  @ (\\d+),(\\d+)$").matcher(printed);
        if (!found.find()) throw new AssertionError("no \"" + text + "\" on " + printed);
        return found.group(1) + " " + found.group(2);
    }

    /**
     * Alice (an adventurer) looks into Bob's inventory: a /give to Bob is drawn at once; she moves the given stack by two
     * clicks, 8 slots to the right (Bob's slot 8), which Bob's inventory then holds.
     */
    static String invseeMove(ClientSession s) {
        HtmlScreensTest.adventurer(s);
        String out = s.line("/invsee Bob") + s.line("/give Bob minecraft:iron_ingot 4");
        String[] from = at(out, "item.minecraft.iron_ingot").split(" ");
        out += s.line("!click " + from[0] + " " + from[1]) + s.line("!click " + (Integer.parseInt(from[0]) + 8 * 18) + " " + from[1]);
        s.line("!close");
        return out + "\nBob's slot 8: " + s.player("Bob").method_31548().method_5438(8);
    }

    /** Alice (an adventurer) opens a guard NPC's equipment and puts her sword in its main hand slot (under "Main") by clicks. */
    static String npcSword(ClientSession s) {
        HtmlScreensTest.adventurer(s);
        s.line("/give Alice minecraft:iron_sword 1");
        s.line("/pnj create decor Garde Gamma");
        int id = HtmlScreensTest.named(s, "Garde Gamma").id;
        s.line("/pnj equipement " + id);
        String out = s.line("!click " + at(s.screen(), "item.minecraft.iron_sword")) + s.line("!click 574 153");
        s.line("!close");
        return out + s.line("/pnj info " + id);
    }

    /** /pnj equipement on a guard NPC opens its handler for Alice; her client opens the screen registered for that type. */
    static String npcEquipment(ClientSession s) {
        String created = s.line("/pnj create decor Garde Beta");
        String opened = s.line("/pnj equipement " + HtmlScreensTest.named(s, "Garde Beta").id);
        String out = created + opened + s.player().field_7512.getClass().getSimpleName() + "\n" + s.screen();
        s.line("!close");
        return out;
    }

    /** Alice records camp model 61 with three camera plans and zone 62, previews the camera, then closes the preview. */
    static String campPreview(ClientSession s) {
        class_3222 alice = s.player();
        class_3218 world = alice.method_51469();
        class_243 at = alice.method_19538();
        try {
            world.method_8501(new class_2338(1160, 64, 1000), class_2246.field_10340.method_9564());
            DungeonSelectionManager.setFirst(alice, new class_2338(1160, 64, 1000));
            DungeonSelectionManager.setSecond(alice, new class_2338(1161, 65, 1001));
            StringBuilder out = new StringBuilder(s.line("/camp enregistrer 61"));
            DungeonSelectionManager.setFirst(alice, new class_2338(1170, 64, 1000));
            DungeonSelectionManager.setSecond(alice, new class_2338(1180, 70, 1010));
            out.append(s.line("/camp zone 62 61 1175 64 1005"));
            for (int plan = 1; plan <= 3; plan++) {
                alice.method_5814(1160.5 + plan, 66, 998.5);
                out.append(s.line("/camp animation 61 " + plan));
            }
            out.append(s.line("/camp apercu-animation 62")).append(s.screen()).append("\n---\n").append(s.line("!close"));
            return out.append("open ").append(s.client().field_1755 == null ? "none" : s.client().field_1755.getClass().getSimpleName()).toString();
        } finally {
            alice.method_5814(at.field_1352, at.field_1351, at.field_1350);
        }
    }

    // ---- tests

    /** Bob carries 7 coal in his bag's slot 20 and Alice 2 iron ingots in her ender chest. */
    static String stock(ClientSession s) {
        s.player("Bob").method_31548().method_5447(20, new class_1799(class_1802.field_8713, 7));
        s.player().method_7274().method_5447(4, new class_1799(class_1802.field_8620, 2));
        return "";
    }

    @Test
    void invseeAndEnderChestOpenAContainerScreenWithTheirSlots() {
        ClientSession.inside(EntityAndScreenJobsTest.class, "stock");
        String invsee = ClientSession.type("/invsee Bob");
        String enderChest = ClientSession.type("/ec");
        ClientSession.type("!close");
        assertTrue(invsee.contains("[screen] class_476\n") && invsee.contains("[screen]   Inventaire de Bob  @")
                && invsee.matches("(?s).*\\[screen]   item\\.minecraft\\.coal  @ [0-9,]+\n\\[screen]   7  @.*"), invsee);
        assertTrue(enderChest.contains("[screen] class_476\n") && enderChest.contains("[screen]   container.enderchest  @")
                && enderChest.matches("(?s).*\\[screen]   item\\.minecraft\\.iron_ingot  @ [0-9,]+\n\\[screen]   2  @.*"), enderChest);
    }

    @Test
    void trainingDummyTakesTheHitAndKeepsItsHealthAndPlace() {
        has("dummy", "health 20.0/20.0 hurt 0 attacker Nadia anchored true hits 1");
    }

    @Test
    void npcFallenBelowTheWorldIsBroughtBackToTheGround() {
        has("npcFall", "at (1020.5, 64.0, 1000.5)");
    }

    @Test
    void benchSeatLeavesWhenEmptyOrItsBenchIsBroken() {
        has("benchSeat", "empty seat removed true broken bench seat removed true riding false");
    }

    @Test
    void appearingSpiritRefusesHitsAndLeavesAnOwnerWhoIsNoShaman() {
        has("spirit", "APPEARING health 30.0/30.0 removed true");
    }

    @Test
    void thrownPreparationLandsAndLeavesAZone() {
        has("preparation", "result field_5812", "Alchimie : 0/", "1 fioles en vol", "landed true\nAlchimie : 1/", "0 fioles en vol");
    }

    @Test
    void castVisualFollowsItsCaster() {
        has("castVisual", "cast true trait_astral follows true");
    }

    @Test
    void lockpickingScreenOpensAndTheServerAnswersAnAttempt() {
        has("lockpick", "[screen] LockpickingScreen\n15 s", "Une erreur brisera le crochet.", "answered true");
    }

    @Test
    void chippedAnvilOpensOnUseAndItsClicksRepairAWand() {
        has("chippedAnvil", "[screen] ChippedAnvilScreen", "Matériau", "Déposez l’équipement à réparer.", "Réparation prête · prenez le résultat",
                "wand damage 0 stones 0");
    }

    @Test
    void invseeShowsAGiveAndItsClicksMoveBobsItems() {
        has("invseeMove", "[screen]   item.minecraft.iron_ingot  @ ", "Bob's slot 8: 4 iron_ingot");
    }

    @Test
    void swordPlacedInTheNpcEquipmentScreenIsSavedOnTheNpc() {
        has("npcSword", "[screen]   item.minecraft.iron_sword  @ 574,153", "équipement=1 slot(s)");
    }

    @Test
    void npcEquipmentScreenOpensForTheNpc() {
        has("npcEquipment", "NpcEquipmentScreenHandler", "[screen] NpcEquipmentScreen", "Équipement du PNJ");
    }

    @Test
    void campPreviewOpensTheCinematicAndEscapeClosesIt() {
        has("campPreview", "Aperçu du trajet", "open none");
    }
}
