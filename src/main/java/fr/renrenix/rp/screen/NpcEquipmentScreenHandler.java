/*
 * Screen handler that lets a player edit an NPC's six equipment slots (four armor, two hand) next
 * to their own 36 inventory slots. On the server, the slots are filled with copies of the stacks
 * from NpcManager. A listener writes each change back, and closing the screen writes it back too,
 * but only while the opening player's session is allowed. Every path that changes items goes
 * through sessionStatus, which checks the player's identity, permission, whether the NPC exists,
 * the dimension and the distance; this covers clicks, quick-move, buttons, slot syncs and slot
 * insert/take checks. On the client the server is null, so every check passes and nothing is
 * saved.
 */
package fr.renrenix.rp.screen;

import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class NpcEquipmentScreenHandler extends class_1703 {
    /**
     * Handler slots 0–3 are armor and 4–5 are hands, so the player's slots start right after them.
     */
    public static final int NPC_SLOT_COUNT = 6;
    /**
     * This is a squared distance, so the limit is 8 blocks.
     */
    static final double MAX_USE_DISTANCE_SQUARED = 64.0;

    private static final int PLAYER_SLOT_START = NPC_SLOT_COUNT;
    /**
     * Exclusive end: 6 + 36 = 42, so the range covers handler slots 6..41 (27 main slots, then 9
     * hotbar slots).
     */
    private static final int PLAYER_SLOT_END = NPC_SLOT_COUNT + 36;

    private final class_1263 npcInventory;
    private final MinecraftServer server;
    /**
     * Zero or negative means no NPC is bound, and on the server sessionStatus treats that as an
     * invalid session.
     */
    private final int npcId;
    /**
     * The UUID of the player who opened the screen. It is null on the client, and sessionPlayer
     * uses it to look up the session owner.
     */
    private final UUID sessionPlayerId;
    /**
     * Limits the denial chat message to once per handler, even though each denied action still
     * tries to close the screen.
     */
    private boolean sessionDenialNotified;

    /**
     * Factory form used by the registry: a blank six-slot inventory, NPC id 0 and no server, so no
     * listener is attached and sessionStatus always returns ALLOWED.
     */
    public NpcEquipmentScreenHandler(int syncId, class_1661 playerInventory) {
        this(syncId, playerInventory, new class_1277(NPC_SLOT_COUNT), 0, null);
    }

    /**
     * The server is taken from the player's entity; createInventory and the session checks both
     * depend on it.
     */
    public NpcEquipmentScreenHandler(int syncId, class_1661 playerInventory, int npcId) {
        this(syncId, playerInventory, createInventory(playerInventory.field_7546.method_5682(), npcId), npcId,
                playerInventory.field_7546.method_5682());
    }

    private NpcEquipmentScreenHandler(int syncId, class_1661 playerInventory, class_1263 npcInventory, int npcId,
                                     MinecraftServer server) {
        super(ModScreenHandlers.NPC_EQUIPMENT, syncId);
        // Rejects an inventory with fewer than six slots before any slot is added.
        method_17359(npcInventory, NPC_SLOT_COUNT);
        this.npcInventory = npcInventory;
        this.npcId = npcId;
        this.server = server;
        this.sessionPlayerId = server == null ? null : playerInventory.field_7546.method_5667();

        // Paired with the close call on the same inventory in method_7595.
        npcInventory.method_5435(playerInventory.field_7546);

        // Adding these first gives them handler indices 0–5, which match NPC_SLOT_COUNT and the
        // fixed indices used in moveToNpcEquipment.
        method_7621(new EquipmentSlotEntry(npcInventory, 0, 166, 116, class_1304.field_6169));
        method_7621(new EquipmentSlotEntry(npcInventory, 1, 220, 116, class_1304.field_6174));
        method_7621(new EquipmentSlotEntry(npcInventory, 2, 274, 116, class_1304.field_6172));
        method_7621(new EquipmentSlotEntry(npcInventory, 3, 328, 116, class_1304.field_6166));
        method_7621(new HandSlotEntry(npcInventory, 4, 436, 116));
        method_7621(new HandSlotEntry(npcInventory, 5, 490, 116));

        // Adds player inventory indices 9..35 as handler slots 6..32. For example, row 1, column 2
        // uses index 2 + 9 + 9 = 20, drawn at (315, 234).
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                method_7621(new class_1735(playerInventory, column + row * 9 + 9, 279 + column * 18, 216 + row * 18));
            }
        }
        // The hotbar (indices 0..8) becomes handler slots 33..41, drawn in one row at y = 280.
        for (int column = 0; column < 9; column++) {
            method_7621(new class_1735(playerInventory, column, 279 + column * 18, 280));
        }

        // The listener fires on every inventory change, and persist checks the session again
        // before saving.
        if (npcInventory instanceof class_1277 simpleInventory && server != null && npcId > 0) {
            simpleInventory.method_5489(inventory -> persist());
        }
    }

    /**
     * Copies each stored stack so edits happen only on this inventory until persist. If there are
     * fewer than six stacks, the remaining slots stay empty; any extra stacks are ignored.
     */
    private static class_1263 createInventory(MinecraftServer server, int npcId) {
        class_1277 inventory = new class_1277(NPC_SLOT_COUNT);
        if (server != null && npcId > 0) {
            List<class_1799> stacks = NpcManager.getEquipmentStacks(server, npcId);
            for (int index = 0; index < Math.min(NPC_SLOT_COUNT, stacks.size()); index++) {
                inventory.method_5447(index, stacks.get(index).method_7972());
            }
        }
        return inventory;
    }

    private void persist() {
        // This checks the opening player, looked up by UUID, not whoever caused the change, so a
        // change made after that player goes offline is not saved.
        if (server != null && npcId > 0 && sessionStatus(sessionPlayer()) == SessionStatus.ALLOWED) {
            NpcManager.setEquipmentStacks(server, npcId, npcInventory);
        }
    }

    @Override
    public boolean method_7597(class_1657 player) {
        // On the client this is always true; on the server it requires the full session check.
        return sessionStatus(player) == SessionStatus.ALLOWED;
    }

    @Override
    public void method_7595(class_1657 player) {
        // A player who closes the screen while denied leaves the last save as it was.
        if (sessionStatus(player) == SessionStatus.ALLOWED) {
            persist();
        }
        super.method_7595(player);
        npcInventory.method_5432(player);
    }

    @Override
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        // A denied click changes nothing, and validateMutation may also close the screen.
        if (!validateMutation(player)) {
            return;
        }
        super.method_7593(slotIndex, button, actionType, player);
    }

    @Override
    public boolean method_7604(class_1657 player, int id) {
        return validateMutation(player) && super.method_7604(player, id);
    }

    @Override
    public void method_7619(int slot, int revision, class_1799 stack) {
        // Incoming slot contents are dropped on the server unless the opening player still passes
        // the checks.
        if (server == null || sessionOwnerCanMutate()) {
            super.method_7619(slot, revision, stack);
        }
    }

    @Override
    public void method_7610(int revision, List<class_1799> stacks, class_1799 cursorStack) {
        if (server == null || sessionOwnerCanMutate()) {
            super.method_7610(revision, stacks, cursorStack);
        }
    }

    @Override
    public boolean method_7613(class_1799 stack, class_1735 slot) {
        return (server == null || sessionOwnerCanMutate()) && super.method_7613(stack, slot);
    }

    @Override
    public boolean method_7615(class_1735 slot) {
        return (server == null || sessionOwnerCanMutate()) && super.method_7615(slot);
    }

    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        // Out-of-range indices return EMPTY instead of throwing. Returning EMPTY means nothing was
        // moved.
        if (!validateMutation(player) || index < 0 || index >= field_7761.size()) {
            return class_1799.field_8037;
        }

        class_1735 sourceSlot = method_7611(index);
        if (!sourceSlot.method_7681()) {
            return class_1799.field_8037;
        }

        class_1799 source = sourceSlot.method_7677();
        class_1799 original = source.method_7972();
        // NPC slots move into player slots 6..41, filling from the hotbar end first; player slots
        // try the NPC equipment slots.
        if (index < NPC_SLOT_COUNT) {
            if (!method_7616(source, PLAYER_SLOT_START, PLAYER_SLOT_END, true)) {
                return class_1799.field_8037;
            }
        } else if (!moveToNpcEquipment(source)) {
            return class_1799.field_8037;
        }

        // Clears a fully moved source slot; otherwise it marks the partly moved slot as changed.
        if (source.method_7960()) {
            sourceSlot.method_48931(class_1799.field_8037);
        } else {
            sourceSlot.method_7668();
        }
        // A copy taken before the move, so the caller gets the stack as it was, not the changed
        // one.
        return original;
    }

    /**
     * Tries the matching armor slot first, then hand slot 4, then hand slot 5, and only into empty
     * slots. For example, a chest item whose armor slot is taken falls back to the first empty
     * hand slot.
     */
    private boolean moveToNpcEquipment(class_1799 stack) {
        int armorIndex = switch (class_1308.method_32326(stack)) {
            case field_6169 -> 0;
            case field_6174 -> 1;
            case field_6172 -> 2;
            case field_6166 -> 3;
            default -> -1;
        };
        if (armorIndex >= 0 && !method_7611(armorIndex).method_7681()
                && method_7616(stack, armorIndex, armorIndex + 1, false)) {
            return true;
        }
        if (!method_7611(4).method_7681() && method_7616(stack, 4, 5, false)) {
            return true;
        }
        return !method_7611(5).method_7681() && method_7616(stack, 5, 6, false);
    }

    private boolean validateMutation(class_1657 player) {
        SessionStatus status = sessionStatus(player);
        if (status == SessionStatus.ALLOWED) {
            return true;
        }
        // Only a server player can get the message and be closed; any other player is just
        // refused.
        if (player instanceof class_3222 serverPlayer) {
            if (!sessionDenialNotified) {
                sessionDenialNotified = true;
                serverPlayer.method_7353(RpText.error(status.message), false);
            }
            // Closes only if this is still the player's open handler, so a newer screen is not
            // closed.
            if (serverPlayer.field_7512 == this) {
                serverPlayer.method_7346();
            }
        }
        return false;
    }

    private boolean sessionOwnerCanMutate() {
        return sessionStatus(sessionPlayer()) == SessionStatus.ALLOWED;
    }

    private class_3222 sessionPlayer() {
        // Returns null when the owner is offline, which makes sessionStatus report
        // INVALID_SESSION.
        return server == null || sessionPlayerId == null ? null : server.method_3760().method_14602(sessionPlayerId);
    }

    private SessionStatus sessionStatus(class_1657 player) {
        if (server == null) {
            return SessionStatus.ALLOWED;
        }
        // The player must be the recorded opener, on this same server, and the screen must be
        // bound to a positive NPC id.
        if (npcId <= 0 || !(player instanceof class_3222 serverPlayer)
                || sessionPlayerId == null || !sessionPlayerId.equals(serverPlayer.method_5667())
                || serverPlayer.method_5682() != server) {
            return SessionStatus.INVALID_SESSION;
        }

        NpcManager.Npc npc = NpcManager.get(server, npcId);
        boolean authorized = RenrenixPermissions.canManageNpcsAndInns(serverPlayer.method_5671());
        boolean npcExists = npc != null;
        // Compares the player's world key as a string with the world stored on the NPC.
        boolean sameDimension = npcExists
                && serverPlayer.method_51469().method_27983().method_29177().toString().equals(npc.world);
        class_243 livePosition = NpcManager.livePosition(server, npc);
        // A missing live position becomes infinity, which evaluateSessionFacts reports as TOO_FAR.
        double squaredDistance = livePosition == null
                ? Double.POSITIVE_INFINITY
                : serverPlayer.method_5707(livePosition);
        return evaluateSessionFacts(authorized, npcExists, sameDimension, squaredDistance);
    }

    /**
     * A static function with a fixed order: permission, existence, dimension, then distance. For
     * example, 49 (7 blocks) and exactly 64 are ALLOWED, 81 is TOO_FAR, and NaN or a negative
     * value is also TOO_FAR.
     */
    static SessionStatus evaluateSessionFacts(boolean authorized, boolean npcExists, boolean sameDimension,
                                              double squaredDistance) {
        if (!authorized) {
            return SessionStatus.PERMISSION_REVOKED;
        }
        if (!npcExists) {
            return SessionStatus.NPC_MISSING;
        }
        if (!sameDimension) {
            return SessionStatus.WRONG_DIMENSION;
        }
        if (!Double.isFinite(squaredDistance)
                || squaredDistance < 0.0
                || squaredDistance > MAX_USE_DISTANCE_SQUARED) {
            return SessionStatus.TOO_FAR;
        }
        return SessionStatus.ALLOWED;
    }

    /**
     * Base for the NPC slots: taking an item needs the full canUse session check as well as the
     * slot's own rule.
     */
    private abstract class SessionBoundSlot extends class_1735 {
        private SessionBoundSlot(class_1263 inventory, int index, int x, int y) {
            super(inventory, index, x, y);
        }

        @Override
        public boolean method_7674(class_1657 player) {
            return NpcEquipmentScreenHandler.this.method_7597(player) && super.method_7674(player);
        }
    }

    /**
     * Accepts only stacks whose preferred equipment slot matches this slot's type, and holds at
     * most one item.
     */
    private class EquipmentSlotEntry extends SessionBoundSlot {
        private final class_1304 equipmentSlot;

        private EquipmentSlotEntry(class_1263 inventory, int index, int x, int y, class_1304 equipmentSlot) {
            super(inventory, index, x, y);
            this.equipmentSlot = equipmentSlot;
        }

        @Override
        public boolean method_7680(class_1799 stack) {
            return (server == null || sessionOwnerCanMutate())
                    && class_1308.method_32326(stack) == equipmentSlot;
        }

        @Override
        public int method_7675() {
            return 1;
        }
    }

    /**
     * Accepts any stack while the session owner passes the checks, with the slot's default stack
     * size.
     */
    private class HandSlotEntry extends SessionBoundSlot {
        private HandSlotEntry(class_1263 inventory, int index, int x, int y) {
            super(inventory, index, x, y);
        }

        @Override
        public boolean method_7680(class_1799 stack) {
            return server == null || sessionOwnerCanMutate();
        }
    }

    /**
     * validateMutation shows the message of the failing status. ALLOWED's empty message is never
     * sent, because validateMutation returns before sending it.
     */
    enum SessionStatus {
        ALLOWED(""),
        INVALID_SESSION("Cette session d'équipement de PNJ n'est plus valide."),
        PERMISSION_REVOKED("Vous n'êtes plus autorisé à modifier l'équipement des PNJ."),
        NPC_MISSING("Ce PNJ n'existe plus."),
        WRONG_DIMENSION("Vous n'êtes plus dans la même dimension que ce PNJ."),
        TOO_FAR("Vous êtes trop éloigné de ce PNJ pour modifier son équipement.");

        private final String message;

        SessionStatus(String message) {
            this.message = message;
        }
    }
}
