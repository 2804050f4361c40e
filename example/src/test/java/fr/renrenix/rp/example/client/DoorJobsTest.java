package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.data.GuildDoorManager;
import fr.renrenix.rp.data.InnRoomManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.example.ClientSession;
import fr.renrenix.rp.items.ModItems;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

/** Keys and the lockpick used on an oak door: a right click on its lower half, as the server handles it. */
class DoorJobsTest {
    static void has(String method, String... expected) {
        String out = String.valueOf(ClientSession.inside(DoorJobsTest.class, method));
        for (String text : expected) assertTrue(out.contains(text), method + " -> " + out);
    }

    // ---- inside the game loader

    /** A shut oak door facing south, its lower half at (x, y, z) on stone, its upper half set as placing it does. */
    static class_2338 door(class_3222 player, int x, int y, int z) {
        class_3218 world = player.method_51469();
        class_2338 pos = new class_2338(x, y, z);
        world.method_8501(pos.method_10074(), class_2246.field_10340.method_9564());
        class_2680 lower = class_2246.field_10149.method_9564().method_11657(class_2323.field_10938, class_2350.field_11035);
        world.method_8652(pos, lower, 11);
        class_2246.field_10149.method_9567(world, pos, lower, player, class_1799.field_8037);
        return pos;
    }

    /** Whether each half is open. */
    static String open(class_3222 player, class_2338 pos) {
        class_3218 world = player.method_51469();
        return "open " + world.method_8320(pos).method_11654(class_2323.field_10945) + " " + world.method_8320(pos.method_10084()).method_11654(class_2323.field_10945) + "\n";
    }

    /** The first stack of the item in the player's inventory, taken out of it. */
    static class_1799 take(class_3222 player, class_1792 item) {
        class_1799 stack = player.method_31548().field_7547.stream().filter(candidate -> candidate.method_31574(item)).findFirst().orElseThrow();
        player.method_31548().method_7378(stack);
        return stack;
    }

    /** The key just given (into the hand's slot) moved to the bag, so the hand is free and the key still owned. */
    static void stow(class_3222 player, class_1792 key) {
        player.method_31548().method_5447(9, take(player, key));
    }

    /** Hugo tries a guild door with empty hands, then with a guild key. */
    static String guildKey(ClientSession s) {
        class_3222 hugo = ExtraPlayers.withCharacter(s, "Hugo");
        class_2338 pos = door(hugo, 700, 64, 700);
        GuildDoorManager.add(s.server(), hugo.method_51469(), pos, "Alice");
        return BlockJobsTest.click(s, hugo, pos, false) + open(hugo, pos)
                + BlockJobsTest.click(s, hugo, pos, false, new class_1799(ModItems.CLE_GUILDE)) + open(hugo, pos);
    }

    /** Ines rents a free room: its key, held, unlocks the room's door; held elsewhere it does not. */
    static String roomKey(ClientSession s) {
        class_3222 ines = ExtraPlayers.withCharacter(s, "Ines");
        class_2338 pos = door(ines, 710, 64, 700);
        InnRoomManager.Room room = InnRoomManager.create(ines.method_51469(), 0, "Chambre Ines", pos);
        InnRoomManager.setPrice(s.server(), room.id, "argent", 0);
        StringBuilder out = new StringBuilder(s.printed(() -> InnRoomManager.rent(ines, room.id)));
        stow(ines, ModItems.CLE_CHAMBRE);
        out.append(BlockJobsTest.click(s, ines, pos, false)).append(open(ines, pos));
        return out.append(BlockJobsTest.click(s, ines, pos, false, take(ines, ModItems.CLE_CHAMBRE))).append(open(ines, pos)).toString();
    }

    /**
     * Jules (code 4321) owns a house whose door is registered: its key (given on creation) must be held to open it; a
     * held block item, which he may place there, does not open it either.
     */
    static String propertyKey(ClientSession s) {
        class_3222 jules = ExtraPlayers.withCharacter(s, "Jules");
        class_3218 world = jules.method_51469();
        class_2338 pos = door(jules, 720, 64, 700);
        RpDataManager.get(jules).setPlayerCode(4321);
        PropertyManager.Property property = PropertyManager.create(world, "maison", "Maison Jules", new class_243(715, 60, 695),
                new class_243(725, 70, 705), 4321);
        PropertyManager.addDoor(world, property.id, pos);
        stow(jules, ModItems.CLE_PROPRIETE);
        return BlockJobsTest.click(s, jules, pos, false) + open(jules, pos)
                + BlockJobsTest.click(s, jules, pos, false, new class_1799(class_1802.field_8691)) + open(jules, pos)
                + BlockJobsTest.click(s, jules, pos, false, take(jules, ModItems.CLE_PROPRIETE)) + open(jules, pos);
    }

    /** Alice (her client answers the lockpicking channel) picks a shut guild door's lock. */
    static String lockpick(ClientSession s) {
        class_3222 alice = s.player();
        class_2338 pos = door(alice, 730, 64, 700);
        GuildDoorManager.add(s.server(), alice.method_51469(), pos, "Alice");
        return BlockJobsTest.click(s, alice, pos, false, new class_1799(ModItems.CROCHETEUR)) + open(alice, pos);
    }

    // ---- tests

    @Test
    void guildDoorOpensOnlyForAGuildKey() {
        has("guildKey", "[to Hugo] ✖ Cette porte est fermée par la Guilde d'Renrenix.\nresult field_5814\nopen false false",
                "[to Hugo] ✔ Porte de la Guilde ouverte.\nresult field_5812\nopen true true");
    }

    @Test
    void roomDoorOpensForItsTenantHoldingTheKey() {
        has("roomKey", "[to Ines] ✔ Chambre louée : Chambre Ines",
                "[to Ines] ✖ Tenez la clé de cette chambre en main pour ouvrir ou verrouiller la porte.\nresult field_5814\nopen false false",
                "[to Ines] ✔ Porte déverrouillée. Location restante : ", "open true true");
    }

    @Test
    void propertyDoorOpensForItsOwnerHoldingTheKey() {
        has("propertyKey", "[to Jules] ✖ Tenez la clé de cette propriété en main pour ouvrir ou verrouiller la porte.\nresult field_5814\nopen false false",
                "open false false\n[to Jules] ✖ Tenez la clé de cette propriété en main pour ouvrir ou verrouiller la porte.\nresult field_5814\nopen false false",
                "[to Jules] ✔ Porte déverrouillée. Propriété : ", "open true true");
    }

    @Test
    void lockpickOnAGuildDoorStartsTheChallengeThatSpacePlays() {
        has("lockpick", "[packet to Alice] renrenix_rp:lockpicking_open", "result field_5812\nopen false false");
        String space = ClientSession.type("!key SPACE"); // the jump guard then asks GLFW for the Space key
        ClientSession.type("!close");
        assertTrue(space.contains("[screen] LockpickingScreen\n"), space);
    }
}
