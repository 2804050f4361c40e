// Stand-in for Fabric API (fabric-networking-api-v1: ClientPlayNetworking), written from the mod's callers.
// Receivers are kept by channel; a packet sent here is handed to the server side's receiver with the connected
// player (see StandInHooks).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.StandInHooks;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    /** False, and nothing changes, when the channel already has a receiver. */
    public static boolean registerGlobalReceiver(class_2960 channelName, PlayChannelHandler channelHandler) {
        return StandInHooks.CLIENT_RECEIVERS.putIfAbsent(channelName, channelHandler) == null;
    }

    /** True when a player is connected and the server side receives this channel. */
    public static boolean canSend(class_2960 channelName) {
        return StandInHooks.connectedPlayer() != null && StandInHooks.SERVER_RECEIVERS.containsKey(channelName);
    }

    public static void send(class_2960 channelName, class_2540 buf) {
        StandInHooks.deliverToServer(channelName, buf);
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
