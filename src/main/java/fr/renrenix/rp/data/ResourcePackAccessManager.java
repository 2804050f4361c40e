/*
 * Sends each player a single boolean over RESOURCE_PACK_ACCESS. The value comes from canAccess,
 * which is true for any non-null player. setAllowed resends that computed value.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.network.RenrenixPackets;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_3222;

public final class ResourcePackAccessManager {
    private ResourcePackAccessManager() {
    }

    public static boolean canAccess(final class_3222 player) {
        return player != null;
    }

    public static void setAllowed(final class_3222 player, final boolean allowed) {
        sync(player);
    }

    /**
     * Nothing is sent for a null player or a client that cannot receive the channel.
     */
    public static void sync(final class_3222 player) {
        if (player == null || !ServerPlayNetworking.canSend(
            player,
            RenrenixPackets.RESOURCE_PACK_ACCESS
        )) {
            return;
        }

        final var buffer = new class_2540(Unpooled.buffer());
        buffer.writeBoolean(canAccess(player));
        ServerPlayNetworking.send(player, RenrenixPackets.RESOURCE_PACK_ACCESS, buffer);
    }
}
