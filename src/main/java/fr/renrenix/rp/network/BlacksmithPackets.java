/*
 * Wires the blacksmith screen protocol: ACTION packets from clients are decoded and handed to
 * BlacksmithNpcManager on the server thread, and OPEN carries a BlacksmithSnapshot to the client.
 * Disconnect and server-stop hooks let the manager drop per-player and global state.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.jobs.forge.BlacksmithNpcManager;
import fr.renrenix.rp.jobs.forge.BlacksmithSnapshot;

import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class BlacksmithPackets {
    public static final class_2960 OPEN = new class_2960("renrenix_rp", "blacksmith_open");
    public static final class_2960 ACTION = new class_2960("renrenix_rp", "blacksmith_action");
    private static boolean registered;

    private BlacksmithPackets() {}

    public static void register() {
        if (registered) return;
        registered = true;
        ServerPlayNetworking.registerGlobalReceiver(ACTION, (server, player, handler, buf, response) -> {
            // Decodes a nonce UUID, an action string of at most 16 characters and an integer
            // offer, in that order.
            UUID nonce = buf.method_10790(); String action = buf.method_10800(16); int offer = buf.readInt();
            // Decoding happens on the network thread; only the manager call is deferred to the
            // server thread.
            server.execute(() -> BlacksmithNpcManager.action(player, nonce, action, offer));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> BlacksmithNpcManager.forget(handler.field_14140));
        ServerLifecycleEvents.SERVER_STOPPED.register(BlacksmithNpcManager::stopped);
    }

    /**
     * True only when the client registered the OPEN channel, so callers can avoid opening a screen
     * it cannot show.
     */
    public static boolean canOpen(class_3222 player) {
        return ServerPlayNetworking.canSend(player, OPEN);
    }

    public static void send(class_3222 player, BlacksmithSnapshot snapshot) {
        // Without the channel the snapshot is dropped silently and nothing is written.
        if (!canOpen(player)) return; class_2540 buf = PacketByteBufs.create(); snapshot.write(buf); ServerPlayNetworking.send(player, OPEN, buf);
    }
}
