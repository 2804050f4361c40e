/*
 * Relays chat typing indicators: client TYPING_UPDATE packets feed a shared
 * TypingIndicatorRegistry on the server thread, and only the STARTED or STOPPED changes it reports
 * are broadcast as TYPING_STATE to every online player. A tick hook expires stale entries and
 * broadcasts them as stopped, joining players receive the ids currently typing, and a disconnect
 * clears the leaving player.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.presence.TypingIndicatorRegistry;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class SocialPresenceServerNetworking {
    private static final TypingIndicatorRegistry TYPING =
            new TypingIndicatorRegistry();
    /**
     * Makes repeat calls to register return without adding receivers and hooks a second time.
     */
    private static boolean registered;

    private SocialPresenceServerNetworking() {
    }

    public static void register() {
        if (registered) return;
        registered = true;
        // Chat channel networking is registered from here as well.
        ChatChannelServerNetworking.register();

        ServerPlayNetworking.registerGlobalReceiver(SocialPresencePackets.TYPING_UPDATE,
                (server, player, handler, buf, responseSender) -> {
                    // The update payload must be exactly one byte, the typing flag; anything else
                    // is ignored.
                    if (buf.readableBytes() != 1) return;
                    boolean typing = buf.readBoolean();
                    // The timestamp is taken on arrival, while the registry update itself runs on
                    // the server thread.
                    server.execute(() -> updateTyping(player, typing, System.nanoTime()));
                });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> sendSnapshot(handler.field_14140)));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            class_3222 player = handler.field_14140;
            // The leaving player is forced to not typing, and others are told only when that
            // actually ended an active indicator.
            if (TYPING.update(player.method_5667(), false, System.nanoTime())
                    == TypingIndicatorRegistry.Change.STOPPED) {
                broadcast(server, player.method_5667(), false);
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(SocialPresenceServerNetworking::expire);
    }

    public static void clearRuntime() {
        TYPING.clear();
    }

    private static void updateTyping(class_3222 player, boolean typing, long nowNanos) {
        // Updates are ignored when method_14239 returns true for the player.
        if (player == null || player.method_14239()) return;
        TypingIndicatorRegistry.Change change =
                TYPING.update(player.method_5667(), typing, nowNanos);
        if (change == TypingIndicatorRegistry.Change.STARTED) {
            broadcast(player.method_5682(), player.method_5667(), true);
        } else if (change == TypingIndicatorRegistry.Change.STOPPED) {
            broadcast(player.method_5682(), player.method_5667(), false);
        }
    }

    private static void expire(MinecraftServer server) {
        // Each id whose indicator has lapsed by this tick's nanoTime is broadcast as stopped.
        for (UUID playerId : TYPING.expire(System.nanoTime())) {
            broadcast(server, playerId, false);
        }
    }

    private static void sendSnapshot(class_3222 viewer) {
        for (UUID playerId : TYPING.snapshot()) {
            // Only ids for which method_14602 returns a player are sent, each marked as typing.
            if (viewer.method_5682().method_3760().method_14602(playerId) != null) {
                send(viewer, playerId, true);
            }
        }
    }

    private static void broadcast(MinecraftServer server, UUID playerId, boolean typing) {
        if (server == null) return;
        for (class_3222 viewer : server.method_3760().method_14571()) {
            send(viewer, playerId, typing);
        }
    }

    /**
     * The body is the player id followed by the typing flag; viewers that cannot receive the
     * channel are skipped.
     */
    private static void send(class_3222 viewer, UUID playerId, boolean typing) {
        if (!ServerPlayNetworking.canSend(viewer, SocialPresencePackets.TYPING_STATE)) return;
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10797(playerId);
        buf.writeBoolean(typing);
        ServerPlayNetworking.send(viewer, SocialPresencePackets.TYPING_STATE, buf);
    }
}
