/*
 * Each test runs one static method inside the game loader through ClientSession.inside and checks
 * what it printed. A job method first places a mod block the way its item would, by building the
 * placement state from a click context, writing it, then calling onPlaced. It then right-clicks
 * the block through the player's interaction manager. For the click, the player's game mode,
 * position, sneaking and main hand are changed, then restored in a finally block. Because of that
 * restore, later jobs in the same session start from the player's earlier state.
 */
package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.blocks.ForgeStationBlock;
import fr.renrenix.rp.blocks.ModBlocks;
import fr.renrenix.rp.example.ClientSession;
import net.minecraft.class_1268;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import org.junit.jupiter.api.Test;

/** The mod's blocks placed as their item places them, then used (right click) as the game does. */
class BlockJobsTest {
    /**
     * String.valueOf turns a null result into "null", which then fails the checks. Each failure
     * message holds the method name and everything it printed.
     */
    static void has(String method, String... expected) {
        String out = String.valueOf(ClientSession.inside(BlockJobsTest.class, method));
        for (String text : expected) assertTrue(out.contains(text), method + " -> " + out);
    }

    // ---- inside the game loader

    /** Places the block on top of (x, y - 1, z) as its item does: placement state, then onPlaced. */
    static class_2338 place(class_3222 player, class_2248 block, int x, int y, int z) {
        // The side is the one the comment calls "top", so the clicked neighbour is the block below
        // pos.
        return place(player, block, new class_2338(x, y, z), class_2350.field_11036);
    }

    /** Places the block at pos, clicked on the side of its neighbour facing it, as its item does. */
    static class_2338 place(class_3222 player, class_2248 block, class_2338 pos, class_2350 side) {
        class_3218 world = player.method_51469();
        class_1799 stack = new class_1799(block.method_8389());
        // The hit is centred on pos. It names the block one step from pos against the side; that
        // block is the neighbour being clicked.
        class_3965 hit = new class_3965(class_243.method_24953(pos), side, pos.method_10093(side.method_10153()), false);
        class_2680 state = block.method_9605(new class_1750(player, class_1268.field_5808, stack, hit));
        // The state is written before onPlaced, because onPlaced is handed this state and the
        // world at pos.
        world.method_8652(pos, state, 11);
        block.method_9567(world, pos, state, player, stack);
        return pos;
    }

    /**
     * Right click on the block at pos with an empty main hand (sneaking if asked), in survival for the click (players
     * without a character wait as spectators): what was printed.
     */
    static String click(ClientSession s, class_3222 player, class_2338 pos, boolean sneaking) {
        return click(s, player, pos, sneaking, class_1799.field_8037);
    }

    /** The same click holding the stack in the main hand (emptied after). */
    static String click(ClientSession s, class_3222 player, class_2338 pos, boolean sneaking, class_1799 held) {
        // Unlike placement, the click targets pos itself on its top face.
        class_3965 hit = new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false);
        class_1934 mode = player.field_13974.method_14257();
        class_243 at = player.method_19538();
        // The player stands centred on x, at pos's height, 1.5 blocks toward lower z. For pos
        // (100, 64, 100) that is (100.5, 64, 98.5), within reach of the block.
        player.method_5814(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() - 1.5);
        // Survival for the click: the comment above says players without a character wait as
        // spectators.
        player.method_7336(class_1934.field_9215);
        player.method_5660(sneaking);
        player.method_6122(class_1268.field_5808, held);
        try {
            // The interaction's return value is printed as "result ...", captured together with
            // the chat and packet lines sent during the click.
            return s.printed(() -> System.out.println("result " + player.field_13974.method_14262(player, player.method_51469(), player.method_6047(), class_1268.field_5808, hit)));
        } finally {
            // These restores run even if the click throws. Otherwise the sneaking, held stack,
            // mode or position would carry into the next click.
            player.method_5660(false);
            player.method_6122(class_1268.field_5808, class_1799.field_8037);
            player.method_7336(mode);
            player.method_5814(at.field_1352, at.field_1351, at.field_1350);
        }
    }

    static String mailbox(ClientSession s) {
        return click(s, s.player(), place(s.player(), ModBlocks.BOITE_AUX_LETTRES, 100, 64, 100), false);
    }

    static String questBoard(ClientSession s) {
        class_2338 pos = new class_2338(102, 64, 100);
        // A stone is set next to pos before the board is placed, so that the hit's neighbour is a
        // solid block.
        s.player().method_51469().method_8501(pos.method_10093(class_2350.field_11035), class_2246.field_10340.method_9564());
        return click(s, s.player(), place(s.player(), ModBlocks.TABLEAU_QUETES, pos, class_2350.field_11043), false);
    }

    static String guildVault(ClientSession s) {
        class_2338 pos = place(s.player(), ModBlocks.COFFRE_FORT_GUILDE, 104, 64, 100);
        // Java evaluates the operands left to right: Alice opens the vault first, then Bob,
        // sneaking and without a character, is refused.
        return click(s, s.player(), pos, false) + click(s, s.player("Bob"), pos, true);
    }

    static String magicTable(ClientSession s) {
        return click(s, s.player(), place(s.player(), ModBlocks.TABLE_MAGIQUE, 106, 64, 100), false);
    }

    static String justiceCrystal(ClientSession s) {
        return click(s, s.player(), place(s.player(), ModBlocks.CRISTAL_JUSTICE, 108, 64, 100), false);
    }

    static String forge(ClientSession s) {
        class_3222 bob = s.player();
        class_2338 pos = place(bob, ModBlocks.FORGE_RENRENIX, 110, 64, 110);
        // Each click depends on the lit state the previous one left. An empty hand is refused, the
        // first held item lights the forge, LIT is printed, an empty hand opens the forge, and the
        // second held item puts it out.
        return click(s, bob, pos, false) + click(s, bob, pos, false, new class_1799(class_1802.field_8884))
                + "lit " + bob.method_51469().method_8320(pos).method_11654(ForgeStationBlock.LIT) + "\n"
                + click(s, bob, pos, false) + click(s, bob, pos, false, new class_1799(class_1802.field_8705));
    }

    static String alchemy(ClientSession s) {
        class_3222 bob = s.player("Bob");
        class_2338 pos = place(bob, ModBlocks.ALAMBIC_RENRENIX, 120, 64, 110);
        // An empty hand is refused, the held item lights the hearth, and the last empty click is
        // refused because the station is not registered.
        return click(s, bob, pos, false) + click(s, bob, pos, false, new class_1799(class_1802.field_8884)) + click(s, bob, pos, false);
    }

    static String bench(ClientSession s) {
        class_3222 bob = s.player("Bob");
        class_2338 pos = place(bob, ModBlocks.BANC_RENRENIX, 130, 64, 110);
        class_1934 mode = bob.field_13974.method_14257();
        // The outer switch makes the click's own restore fall back to survival, so riding is read
        // and the dismount is made before the original mode returns.
        bob.method_7336(class_1934.field_9215);
        String out = click(s, bob, pos, false) + "riding " + bob.method_5765();
        bob.method_5848();
        bob.method_7336(mode);
        return out;
    }

    // ---- tests

    @Test
    void mailboxOpensItsScreen() {
        has("mailbox", "[packet to Alice] renrenix_rp:open_mailbox");
    }

    @Test
    void questBoardOpensTheBoard() {
        has("questBoard", "[packet to Alice] renrenix_rp:open_quest_board");
    }

    @Test
    void guildVaultOpensTheBankAndRobberyNeedsACharacter() {
        has("guildVault", "[packet to Alice] renrenix_rp:open_bank_menu", "[to Bob] ✖ Vous devez d'abord créer votre personnage.");
    }

    @Test
    void magicTableOpensTheTable() {
        has("magicTable", "[packet to Alice] renrenix_rp:open_magic_table");
    }

    @Test
    void justiceCrystalAsksForAnIdentity() {
        has("justiceCrystal", "[packet to Alice] renrenix_rp:chat_channel_message");
    }

    @Test
    void forgeIsLitOpenedAndPutOut() {
        // "lit true" directly followed by the open packet shows that the first empty click after
        // lighting opens the forge.
        has("forge", "Vous devez allumer la forge pour l'utiliser.", "lit true\n[packet to Alice] renrenix_rp:open_forge",
                "[to Alice] ✔ Vous éteignez la forge.");
    }

    @Test
    void alchemyStationIsLitByAFlintAndNeedsARegistration() {
        // Only presence is checked, not the order of the three messages.
        has("alchemy", "[to Bob] ✖ Seul un briquet peut allumer l'alambic.", "[to Bob] ✔ Vous allumez le foyer de l'alambic.",
                "Rapprochez-vous d'un alambic d'Renrenix enregistré.");
    }

    @Test
    void benchSeatsThePlayer() {
        has("bench", "riding true");
    }
}
