// Stand-in for Fabric API (fabric-networking-api-v1: ServerLoginNetworking), written from its caller, the Guard's
// stand-in (fr.renrenix.guard); the login synchronizer is left out, no caller waiting on it.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3248;
import net.minecraft.server.MinecraftServer;

public final class ServerLoginNetworking {
    /** Receivers by channel; the client's answer to a login query on a channel goes to its receiver. */
    public static final Map<class_2960, LoginQueryResponseHandler> RECEIVERS = new ConcurrentHashMap<>();

    private ServerLoginNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channelName, LoginQueryResponseHandler channelHandler) {
        return RECEIVERS.putIfAbsent(channelName, channelHandler) == null;
    }

    /** understood: the client had a receiver for the channel and answered with a payload (buf; empty otherwise). */
    @FunctionalInterface
    public interface LoginQueryResponseHandler {
        void receive(MinecraftServer server, class_3248 handler, boolean understood, class_2540 buf, PacketSender responseSender);
    }
}
