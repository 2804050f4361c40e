// Stand-in for Fabric API (fabric-networking-api-v1: ServerPlayNetworking), written from the mod's callers.
// Receivers are kept by channel; a packet sent to the connected player is handed to the client side's receiver
// (see StandInHooks). Each packet sent to a client is printed as "[packet to NAME] channel".
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.StandInHooks;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    /** False, and nothing changes, when the channel already has a receiver. */
    public static boolean registerGlobalReceiver(class_2960 channelName, PlayChannelHandler channelHandler) {
        return StandInHooks.SERVER_RECEIVERS.putIfAbsent(channelName, channelHandler) == null;
    }

    /** True when the player is the connected one and its client side receives this channel. */
    public static boolean canSend(class_3222 player, class_2960 channelName) {
        return StandInHooks.isConnected(player) && StandInHooks.CLIENT_RECEIVERS.containsKey(channelName);
    }

    public static boolean canSend(class_3244 handler, class_2960 channelName) {
        return canSend(handler.field_14140, channelName);
    }

    public static void send(class_3222 player, class_2960 channelName, class_2540 buf) {
        System.out.println("[packet to " + player.method_5820() + "] " + channelName);
        StandInHooks.deliverToClient(player, channelName, buf);
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
    }
}
