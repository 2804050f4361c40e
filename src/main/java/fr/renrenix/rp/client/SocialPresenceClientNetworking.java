/*
 * Sends the local player's typing state to the server and feeds other players' typing packets into
 * TypingIndicatorClientState. updateTyping keeps the last sent value and its time in static
 * fields. It sends on a change, or while typing as a keepalive at most once per second. These
 * fields and the indicator state are reset on every join and disconnect. register also registers
 * chat channel networking and is guarded, so repeated calls do nothing.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.network.SocialPresencePackets;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Sends local social presence and applies authoritative remote state. */
public final class SocialPresenceClientNetworking {
    static final long TYPING_KEEPALIVE_NANOS = 1_000_000_000L;

    private static boolean registered;
    private static boolean typingSent;
    private static long lastTypingPacketNanos;

    private SocialPresenceClientNetworking() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ChatChannelClientNetworking.register();

        ClientPlayNetworking.registerGlobalReceiver(
            SocialPresencePackets.TYPING_STATE,
            (client, handler, buffer, responseSender) -> {
                // UUID (16 bytes) followed by one boolean byte
                if (buffer.readableBytes() != 17) {
                    return;
                }
                UUID playerId = buffer.method_10790();
                boolean typing = buffer.readBoolean();
                client.execute(() -> TypingIndicatorClientState.receive(playerId, typing));
            }
        );

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> resetSession());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetSession());
    }

    public static void updateTyping(boolean typing) {
        long now = System.nanoTime();
        // Example: typing is still true and the last packet went 0.4 s ago, so nothing is sent; at
        // 1.2 s it is sent again. A repeated false is always skipped.
        if (typing == typingSent && (!typing || now - lastTypingPacketNanos < TYPING_KEEPALIVE_NANOS)) {
            return;
        }
        // Never mark "started" as sent before the server can receive it. A disconnected screen close
        // must not make the next connection believe the local indicator is still set.
        if (sendBoolean(SocialPresencePackets.TYPING_UPDATE, typing)) {
            typingSent = typing;
            lastTypingPacketNanos = now;
        } else if (!typing) {
            typingSent = false;
            lastTypingPacketNanos = 0L;
        }
    }

    private static boolean sendBoolean(class_2960 channel, boolean value) {
        class_310 client = class_310.method_1551();
        // A null connection handler means no session, and this is checked before canSend; an
        // IllegalStateException from canSend is likewise treated as unable to send.
        if (client.method_1562() == null) {
            return false;
        }
        try {
            if (!ClientPlayNetworking.canSend(channel)) {
                return false;
            }
        } catch (IllegalStateException ignored) {
            return false;
        }
        class_2540 buffer = new class_2540(Unpooled.buffer(1));
        buffer.writeBoolean(value);
        ClientPlayNetworking.send(channel, buffer);
        return true;
    }

    private static void resetSession() {
        typingSent = false;
        lastTypingPacketNanos = 0L;
        TypingIndicatorClientState.clear();
    }
}
