/*
 * Defines the inn room key. create stores the room id, occupant UUID, rent end and a cleaned name
 * in NBT. applyRoomName keeps the NBT name, any RenrenixKey accessName and the custom display name
 * in step. Renaming and removal walk both the method_31548 inventory and the one from method_7274,
 * and recognise keys through isRoomKey by the legacy RoomId or by RenrenixKey data. Access checks
 * go through GuildKeyManager with the room id as a decimal string.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.data.GuildKeyManager;
import fr.renrenix.rp.data.InnRoomManager;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class RoomKeyItem extends class_1792 {
    private static final String ROOM_ID = "RoomId";
    private static final String ROOM_NAME = "RoomName";
    private static final String OWNER_UUID = "OwnerUuid";
    private static final String RENTED_UNTIL = "RentedUntil";

    public RoomKeyItem(class_1792.class_1793 settings) {
        super(settings);
    }

    public static class_1799 create(InnRoomManager.Room room) {
        class_1799 stack = new class_1799(ModItems.CLE_CHAMBRE);
        class_2487 nbt = stack.method_7948();
        nbt.method_10569(ROOM_ID, room.id);
        nbt.method_10582(OWNER_UUID, room.occupantUuid);
        nbt.method_10544(RENTED_UNTIL, room.rentedUntil);
        // Naming goes through applyRoomName so a new key gets the same trimming, default and
        // length cap as a rename.
        applyRoomName(stack, room.name);
        return stack;
    }

    public static void updateRoomName(class_3222 player, InnRoomManager.Room room) {
        // Both inventories are rewritten before the dirty marks and update calls run, so callers
        // can pass a null player or room without checking.
        if (player == null || room == null) return;
        updateRoomName(player.method_31548(), room);
        updateRoomName(player.method_7274(), room);
        player.method_31548().method_5431();
        player.method_7274().method_5431();
        player.field_7498.method_7623();
        player.field_7512.method_7623();
    }

    /**
     * Stacks of other items are left untouched. A null or blank name becomes "Chambre", and a
     * longer name is cut to its first 48 characters. The RenrenixKey accessName is updated only
     * if that compound already exists, never created.
     */
    public static void applyRoomName(class_1799 stack, String roomName) {
        if (stack == null || !stack.method_31574(ModItems.CLE_CHAMBRE)) return;
        // Trimming comes before the blank and length checks, so surrounding spaces never count
        // toward the 48 characters.
        String cleanName = roomName == null ? "" : roomName.trim();
        if (cleanName.isBlank()) cleanName = "Chambre";
        else if (cleanName.length() > 48) cleanName = cleanName.substring(0, 48);
        class_2487 root = stack.method_7948();
        root.method_10582(ROOM_NAME, cleanName);
        if (root.method_10545("RenrenixKey")) {
            class_2487 key = root.method_10562("RenrenixKey");
            key.method_10582("accessName", cleanName);
            root.method_10566("RenrenixKey", key);
        }
        stack.method_7977(class_2561.method_43470("Clé " + cleanName).method_27692(class_124.field_1065));
    }

    public static boolean matches(class_1799 stack, InnRoomManager.Room room, class_3222 player) {
        // Only GuildKeyManager decides here; the stored OwnerUuid and RentedUntil are not read.
        return GuildKeyManager.verify(stack, player, GuildKeyManager.AccessType.ROOM,
                Integer.toString(room.id));
    }

    public static boolean hasKey(class_3222 player, InnRoomManager.Room room) {
        return GuildKeyManager.hasValidKey(player, GuildKeyManager.AccessType.ROOM,
                Integer.toString(room.id));
    }

    public static void removeKeys(class_3222 player, InnRoomManager.Room room) {
        removeKeysForRoom(player, room.id);
    }

    /**
     * Both inventories are marked with method_5431 and field_7512 gets method_7623 each time, even
     * when no key was found.
     */
    public static void removeKeysForRoom(class_3222 player, int roomId) {
        removeKeysForRoom(player.method_31548(), roomId);
        removeKeysForRoom(player.method_7274(), roomId);
        player.method_31548().method_5431();
        player.method_7274().method_5431();
        player.field_7512.method_7623();
    }

    /**
     * Matches through isRoomKey, so a key whose only link to this room is its RenrenixKey data is
     * cleared too.
     */
    private static void removeKeysForRoom(class_1263 inventory, int roomId) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            class_2487 nbt = stack.method_7969();
            if (stack.method_31574(ModItems.CLE_CHAMBRE) && isRoomKey(nbt, roomId))
                inventory.method_5447(slot, class_1799.field_8037);
        }
    }

    /**
     * Matching keys get the room's current name applied in place, leaving their id and owner
     * fields as they are.
     */
    private static void updateRoomName(class_1263 inventory, InnRoomManager.Room room) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (stack.method_31574(ModItems.CLE_CHAMBRE) && isRoomKey(stack.method_7969(), room.id))
                applyRoomName(stack, room.name);
        }
    }

    // Matches either the legacy room id or the shared guild key data.
    private static boolean isRoomKey(class_2487 nbt, int roomId) {
        if (nbt == null) return false;
        // The legacy RoomId is checked first. A key with a different RoomId still matches if its
        // RenrenixKey data names this room. accessId must equal the decimal string exactly, so
        // room 7 matches "7" but not "07".
        if (nbt.method_10545(ROOM_ID) && nbt.method_10550(ROOM_ID) == roomId) return true;
        if (!nbt.method_10545("RenrenixKey")) return false;
        class_2487 key = nbt.method_10562("RenrenixKey");
        return GuildKeyManager.AccessType.ROOM.name().equals(key.method_10558("accessType"))
                && Integer.toString(roomId).equals(key.method_10558("accessId"));
    }

    @Override
    public class_2561 method_7864(class_1799 stack) {
        // Stacks without a RoomName, such as ones not built by create, fall back to the generic
        // label.
        class_2487 nbt = stack.method_7969();
        if (nbt != null && nbt.method_10545(ROOM_NAME))
            return class_2561.method_43470("Clé " + nbt.method_10558(ROOM_NAME)).method_27692(class_124.field_1065);
        return class_2561.method_43470("Clé de Chambre").method_27692(class_124.field_1065);
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        // The door hint line is added to every stack; the room line only when a name is stored.
        class_2487 nbt = stack.method_7969();
        if (nbt != null && nbt.method_10545(ROOM_NAME))
            tooltip.add(class_2561.method_43470("Chambre : " + nbt.method_10558(ROOM_NAME)).method_27692(class_124.field_1080));
        tooltip.add(class_2561.method_43470("Faites clic droit sur la porte correspondante.").method_27692(class_124.field_1063));
    }
}
