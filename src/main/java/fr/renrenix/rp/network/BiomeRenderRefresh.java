/*
 * Sends an empty biome-render-refresh packet, either to players watching any of the given chunks
 * or to every player in a world. Each path returns how many packets were actually sent.
 */
package fr.renrenix.rp.network;

import io.netty.buffer.Unpooled;

import java.util.Collection;
import java.util.LinkedHashSet;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2791;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class BiomeRenderRefresh {
    private BiomeRenderRefresh() {}

    public static int sendToWatchingPlayers(class_3218 world,
            Collection<? extends class_2791> chunks) {
        // Insertion-ordered set so a player watching several of the chunks gets only one packet.
        LinkedHashSet<class_3222> recipients = new LinkedHashSet<>();
        for (class_2791 chunk : chunks) {
            recipients.addAll(world.method_14178().field_17254
                    .method_17210(chunk.method_12004(), false));
        }
        return send(recipients);
    }

    public static int sendToDimension(class_3218 world) {
        return send(world.method_18456());
    }

    private static int send(Collection<class_3222> players) {
        int sent = 0;
        // Copying into a set also removes duplicates on the dimension path; players whose clients
        // lack the channel are skipped and not counted.
        for (class_3222 player : new LinkedHashSet<>(players)) {
            if (!ServerPlayNetworking.canSend(player, RenrenixPackets.BIOME_RENDER_REFRESH)) continue;
            ServerPlayNetworking.send(player, RenrenixPackets.BIOME_RENDER_REFRESH,
                    new class_2540(Unpooled.buffer()));
            sent++;
        }
        return sent;
    }
}
