/*
 * Client side of the emote channels. register installs a STATE receiver only once. That receiver
 * decodes a player UUID and an emote id and passes them to EmoteClientState on the client thread.
 * sendSelection and sendStop encode one varint id on SELECT, and a null emote is sent as STOP.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.client.EmoteClientState;
import fr.renrenix.rp.emote.RenrenixEmote;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_310;

public final class EmoteClientNetworking {
    private static boolean registered;

    private EmoteClientNetworking() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ClientPlayNetworking.registerGlobalReceiver(EmotePackets.STATE, (client, handler, buffer, responseSender) -> {
            UUID playerUuid = buffer.method_10790();
            int emoteId = buffer.method_10816();
            client.execute(() -> EmoteClientState.receiveNetworkState(playerUuid, emoteId));
        });
    }

    public static void sendSelection(RenrenixEmote emote) {
        send(emote == null ? EmotePackets.STOP : emote.networkId());
    }

    public static void sendStop() {
        send(EmotePackets.STOP);
    }

    private static void send(int emoteId) {
        class_310 client = class_310.method_1551();
        // Without a connection nothing is sent.
        if (client.method_1562() == null) {
            return;
        }
        // An IllegalStateException from canSend counts as "cannot send", so the request is
        // silently dropped.
        try {
            if (!ClientPlayNetworking.canSend(EmotePackets.SELECT)) {
                return;
            }
        } catch (IllegalStateException ignored) {
            return;
        }
        class_2540 buffer = new class_2540(Unpooled.buffer());
        buffer.method_10804(emoteId);
        ClientPlayNetworking.send(EmotePackets.SELECT, buffer);
    }
}
