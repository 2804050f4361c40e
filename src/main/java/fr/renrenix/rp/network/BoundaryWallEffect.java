/*
 * Tells a player they reached the world boundary, either with an empty packet that triggers a
 * client-side effect or, when the client lacks that channel, with a French action-bar message.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.utils.RpText;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_3222;

public final class BoundaryWallEffect {
    private BoundaryWallEffect() {}

    public static void send(class_3222 player) {
        if (!ServerPlayNetworking.canSend(player, RenrenixPackets.BOUNDARY_WALL_EFFECT)) {
            // The true flag shows the text in the action bar rather than in chat.
            player.method_7353(RpText.error("Vous vous arrêtez : ces contrées ne semblent pas sûres. Vous rebroussez chemin."), true);
            return;
        }
        ServerPlayNetworking.send(player, RenrenixPackets.BOUNDARY_WALL_EFFECT, new class_2540(Unpooled.buffer()));
    }
}
