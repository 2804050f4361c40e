package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.entity.RenrenixNpcEntity;
import fr.renrenix.rp.example.ClientSession;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.utils.NpcRemovalTool;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2824;
import net.minecraft.class_2846;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import org.junit.jupiter.api.Test;

/** The mod's event listeners, fired as the game fires them when the action happens. */
class EventJobsTest {
    static void has(String method, String... expected) {
        String out = String.valueOf(ClientSession.inside(EventJobsTest.class, method));
        for (String text : expected) assertTrue(out.contains(text), method + " -> " + out);
    }

    // ---- inside the game loader

    /** Runs the action with the player in the game mode and holding the stack; what was printed. */
    static String as(ClientSession s, class_3222 player, class_1934 mode, class_1799 held, java.util.function.Supplier<Object> action) {
        class_1934 before = player.field_13974.method_14257();
        player.method_7336(mode);
        player.method_6122(class_1268.field_5808, held);
        try {
            return s.printed(() -> System.out.println("result " + action.get()));
        } finally {
            player.method_6122(class_1268.field_5808, class_1799.field_8037);
            player.method_7336(before);
        }
    }

    static class_3965 hit(class_2338 pos) {
        return new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false);
    }

    /** Right click on the block with what the player holds, as the server handles it. */
    static class_1269 useBlock(class_3222 player, class_2338 pos) {
        return player.field_13974.method_14262(player, player.method_51469(), player.method_6047(), class_1268.field_5808, hit(pos));
    }

    /** Left click starting to break the block, as the server handles it; whether the block is gone. */
    static String attackBlock(class_3222 player, class_2338 pos) {
        player.field_13974.method_14263(pos, class_2846.class_2847.field_12968, class_2350.field_11036, 320, 0);
        return "air " + player.method_51469().method_8320(pos).method_26215();
    }

    /** Right click in the air with what the player holds, as the server handles it. */
    static class_1269 useItem(class_3222 player) {
        return player.field_13974.method_14256(player, player.method_51469(), player.method_6047(), class_1268.field_5808);
    }

    static String selectionTool(ClientSession s) {
        class_3222 alice = s.player(), bob = s.player("Bob");
        class_2338 first = new class_2338(200, 64, 200), second = new class_2338(205, 66, 203);
        return as(s, alice, class_1934.field_9215, DungeonSelectionManager.createTool(), () -> attackBlock(alice, first))
                + as(s, alice, class_1934.field_9215, DungeonSelectionManager.createTool(), () -> useBlock(alice, second))
                + as(s, bob, class_1934.field_9215, DungeonSelectionManager.createTool(), () -> useBlock(bob, second));
    }

    static String attackAndBreakOutsideMining(ClientSession s) {
        class_3222 bob = s.player("Bob");
        class_2338 pos = new class_2338(210, 64, 200);
        bob.method_51469().method_8501(pos, class_2246.field_10340.method_9564());
        return as(s, bob, class_1934.field_9215, class_1799.field_8037, () -> attackBlock(bob, pos))
                + as(s, bob, class_1934.field_9215, class_1799.field_8037, () -> "break " + bob.field_13974.method_14266(pos))
                + as(s, bob, class_1934.field_9220, class_1799.field_8037, () -> "creative " + attackBlock(bob, pos));
    }

    /** Bob draws a bow with a mastery arrow in his bag. */
    static String bowWithAMasteryArrow(ClientSession s) {
        class_3222 bob = s.player("Bob");
        class_1799 arrows = new class_1799(ModItems.FLECHE_FEU, 4);
        bob.method_31548().method_5447(20, arrows);
        try {
            return as(s, bob, class_1934.field_9215, new class_1799(class_1802.field_8102), () -> useItem(bob)) + "arrows " + arrows.method_7947();
        } finally {
            bob.method_31548().method_5447(20, class_1799.field_8037);
        }
    }

    static String npcRemovalTool(ClientSession s) {
        class_3222 alice = s.player(), bob = s.player("Bob");
        return as(s, bob, class_1934.field_9215, NpcRemovalTool.create(), () -> interact(bob, alice))
                + as(s, alice, class_1934.field_9215, NpcRemovalTool.create(), () -> interact(alice, bob));
    }

    /** Right click on the entity, as the server gets it from the player's client; whether the target is still there. */
    static String interact(class_3222 player, class_1297 target) {
        player.field_13987.method_12062(class_2824.method_34207(target, false, class_1268.field_5808));
        return "kept " + !target.method_31481();
    }

    static String joinOfANewcomer(ClientSession s) {
        return s.printed(() -> ExtraPlayers.joined(s, "Celia")) + s.line("!noop");
    }

    /**
     * Dora (with a character) takes a fatal hit: she is held downed beside her corpse, alive; chat, items and blocks are
     * refused to her (before the spectator rule that would let the block click pass).
     */
    static String downedDeath(ClientSession s) {
        class_3222 dora = ExtraPlayers.withCharacter(s, "Dora");
        StringBuilder out = new StringBuilder(s.printed(() -> System.out.println("hurt " + dora.method_5643(dora.method_48923().method_48830(), 100.0F))));
        boolean corpse = !dora.method_51469().method_8390(RenrenixNpcEntity.class, dora.method_5829().method_1014(3), DeathManager::isCorpse).isEmpty();
        out.append("downed ").append(DeathManager.isDowned(dora)).append(" alive ").append(!dora.method_29504()).append(" corpse ").append(corpse).append('\n');
        out.append(s.line("Dora: au secours"));
        out.append(s.printed(() -> System.out.println("use " + useItem(dora) + " block " + useBlock(dora, dora.method_24515().method_10074()))));
        return out.toString();
    }

    /**
     * Alice, without a character yet (so the game's death, not the mod's downed state), sets her staff flight speed,
     * dies (/kill) and clicks the death screen's respawn button: the server respawns her as a new player.
     */
    static String respawn(ClientSession s) {
        class_3222 alice = s.player();
        String out = s.line("/flyspeed 3") + s.line("/kill") + s.clickText("deathScreen.respawn");
        class_3222 back = s.player("Alice");
        return out + "new " + (back != alice && s.player() == back) + " fly " + back.method_31549().method_7252();
    }

    /** Paul, by day, right-clicks the head of a bed as the server handles it; a second passes. */
    /** Gus carries his own guild card and one of an unknown owner for five seconds (100 ticks). */
    static String guildCardsInTheBag(ClientSession s) {
        class_3222 gus = ExtraPlayers.withCharacter(s, "Gus");
        class_1799 own = GuildCardItem.createFor(gus, fr.renrenix.rp.data.RpDataManager.get(gus));
        class_1799 stranger = own.method_7972();
        stranger.method_7948().method_25927("Owner", UUID.randomUUID());
        gus.method_31548().method_5447(12, own);
        gus.method_31548().method_5447(13, stranger);
        for (int i = 0; i < 5; i++) s.second();
        return "own " + own.method_7947() + " stranger " + stranger.method_7947();
    }

    static String gameMessages(ClientSession s) {
        return s.printed(() -> {
            s.server().method_3760().method_43514(class_2561.method_43469("multiplayer.player.left", class_2561.method_43470("Zoe")), false);
            s.server().method_3760().method_43514(class_2561.method_43470("Annonce du héraut"), false);
        });
    }

    static String chat(ClientSession s) {
        return s.line("Bob: Bonjour la place");
    }

    // ---- tests

    @Test
    void selectionToolSetsCornersForStaffOnly() {
        has("selectionTool", "[to Alice] ✔ Position 1 définie : 200 64 200\nresult air true",
                "[to Alice] ✔ Position 2 définie : 205 66 203\nresult field_5812\nresult field_5814");
    }

    @Test
    void blocksOutsideMiningZonesAreOnlyBrokenInCreative() {
        has("attackAndBreakOutsideMining", "result air false\nresult break false\nresult creative air true");
    }

    @Test
    void bowRefusesArrowsAboveTheArchersMastery() {
        has("bowWithAMasteryArrow", "[to Bob] ✖ ", " : Archer maîtrise ", " requise. Aucune munition consommée.\nresult field_5814\narrows 4");
    }

    @Test
    void npcRemovalToolIsForStaffAndNpcs() {
        has("npcRemovalTool", "[to Bob] ✖ Cet outil est réservé au staff.\nresult kept true",
                "[to Alice] ✖ Cette entité n'est pas un PNJ Renrenix.\nresult kept true");
    }

    @Test
    void deathOfACharacterLeavesThePlayerDownedAndRefused() {
        has("downedDeath", "[to Dora] Mort - Vous êtes en attente de réanimation.", "hurt true\ndowned true alive true corpse true",
                "[to Dora] ✖ Vous êtes en attente de réanimation.", "use field_5814 block field_5814");
    }

    @Test
    void respawnedPlayerGetsHisStaffSpeedBack() {
        has("respawn", "[screen]   deathScreen.respawn  @ ", "[screen] closed", "new true fly 0.15");
    }

    @Test
    void guildCardOfAnotherOwnerVanishesFromTheBag() {
        has("guildCardsInTheBag", "own 1 stranger 0");
    }

    @Test
    void joiningIsAnnounced() {
        has("joinOfANewcomer", "[to Bob] [+] Celia");
    }

    @Test
    void vanillaJoinAndLeaveLinesAreSuppressed() {
        String out = String.valueOf(ClientSession.inside(EventJobsTest.class, "gameMessages"));
        assertTrue(!out.contains("multiplayer.player.left") && out.contains("[to Bob] Annonce du héraut"), out);
    }

    @Test
    void normalChatIsRefusedWhileRpChatIsOn() {
        has("chat", "[to Bob] ✖ Le chat normal est désactivé. Choisissez l’onglet HRP ou RP au-dessus de la barre de saisie.");
    }
}
