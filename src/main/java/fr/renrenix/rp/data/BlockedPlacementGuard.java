/*
 * Sends server state back to a client after a refused block placement, so the client's inventory
 * and the two block positions match the server again.
 */
package fr.renrenix.rp.data;

import net.minecraft.class_1268;
import net.minecraft.class_2338;
import net.minecraft.class_2653;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class BlockedPlacementGuard {
    private BlockedPlacementGuard() {
    }

    public static void reconcile(class_3222 player, class_1268 hand, class_3218 world,
                                 class_2338 usedPos, class_2338 placementPos) {
        // Resyncs the player's inventory, the held stack and the affected blocks with the client
        // after a denied placement.
        player.method_31548().method_5431();
        player.field_7498.method_7623();
        player.field_7512.method_7623();
        // The offhand maps to inventory slot 40, otherwise the selected hotbar slot.
        int slot = hand == class_1268.field_5810 ? 40 : player.method_31548().field_7545;
        // Sends a copy of the held stack for that slot.
        player.field_13987.method_14364(new class_2653(
                -2, 0, slot, player.method_5998(hand).method_7972()));
        world.method_14178().method_14128(usedPos);
        // The second block update goes out only when the placement targeted a different position.
        if (!placementPos.equals(usedPos)) {
            world.method_14178().method_14128(placementPos);
        }
    }
}
