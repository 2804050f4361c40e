// Stand-in for Fabric API (fabric-networking-api-v1: ServerLoginConnectionEvents), written from its caller, the Guard's
// stand-in (fr.renrenix.guard); the login synchronizer is left out, no caller waiting on it.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_3248;
import net.minecraft.server.MinecraftServer;

public final class ServerLoginConnectionEvents {
    private ServerLoginConnectionEvents() {
    }

    /** A login's query phase begins: queries sent through sender go to the client logging in. */
    public static final Event<QueryStart> QUERY_START = EventFactory.createArrayBacked(QueryStart.class, callbacks -> (handler, server, sender) -> {
        for (QueryStart callback : callbacks) callback.onLoginStart(handler, server, sender);
    });

    @FunctionalInterface
    public interface QueryStart {
        void onLoginStart(class_3248 handler, MinecraftServer server, PacketSender sender);
    }
}
