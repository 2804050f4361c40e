/*
 * Server side of emotes. A SELECT id is queued onto the server thread, then handleSelection
 * rate-limits it, validates it and rebroadcasts it as STATE to nearby players. Two UUID-keyed
 * collections hold the state. One keeps the time of the last accepted non-stop request, and the
 * other keeps the players whose emote is currently active. Both entries are removed when the
 * player disconnects.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.emote.RenrenixEmote;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_3222;

public final class EmoteServerNetworking {
    /**
     * Compared with method_5858, so the radius is 96 blocks while the constant is 9,216.
     */
    private static final double BROADCAST_DISTANCE_SQUARED = 96.0D * 96.0D;
    /**
     * 50,000,000 ns is 50 ms, so a second request 30 ms after an accepted one is dropped, and one
     * 60 ms after is accepted.
     */
    private static final long MIN_PACKET_INTERVAL_NANOS = 50_000_000L;

    private static final Map<UUID, Long> lastPacket = new HashMap<>();
    private static final Set<UUID> activeEmotes = new HashSet<>();
    private static boolean registered;

    private EmoteServerNetworking() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        ServerPlayNetworking.registerGlobalReceiver(EmotePackets.SELECT, (server, player, handler, buffer, responseSender) -> {
            int requestedId = buffer.method_10816();
            server.execute(() -> handleSelection(player, requestedId));
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID playerUuid = handler.field_14140.method_5667();
            lastPacket.remove(playerUuid);
            activeEmotes.remove(playerUuid);
        });
    }

    private static void handleSelection(class_3222 source, int requestedId) {
        long now = System.nanoTime();
        UUID playerUuid = source.method_5667();
        // Stop requests skip the rate limit. They broadcast only if the player was active, so
        // repeated stops produce no traffic.
        if (requestedId == EmotePackets.STOP) {
            if (activeEmotes.remove(playerUuid)) {
                broadcast(source, EmotePackets.STOP);
            }
            return;
        }

        long previous = lastPacket.getOrDefault(playerUuid, 0L);
        if (now - previous < MIN_PACKET_INTERVAL_NANOS) {
            return;
        }
        // The timestamp is stored before validation, so an invalid id also uses up the 50 ms
        // window.
        lastPacket.put(playerUuid, now);

        RenrenixEmote validated = RenrenixEmote.byNetworkId(requestedId);
        // An active player who fails validation has the stop broadcast to nearby players.
        // Otherwise only the requester receives STOP.
        if (validated == null || !canEmote(source)) {
            if (activeEmotes.remove(playerUuid)) {
                broadcast(source, EmotePackets.STOP);
            } else {
                sendState(source, playerUuid, EmotePackets.STOP);
            }
            return;
        }

        // Adding an already active player changes nothing in the set, but the new id is still
        // broadcast, which is how switching emotes works.
        activeEmotes.add(playerUuid);
        broadcast(source, validated.networkId());
    }

    /**
     * Every check must pass, including not being downed according to DeathManager.
     */
    private static boolean canEmote(class_3222 player) {
        return player.method_5805()
                && !player.method_7325()
                && !player.method_5765()
                && !player.method_5681()
                && !player.method_6128()
                && !player.method_5715()
                && !player.method_5869()
                && !DeathManager.isDowned(player);
    }

    private static void broadcast(class_3222 source, int emoteId) {
        // The source is not excluded, so it receives its own state whenever it is within range and
        // can receive STATE.
        for (class_3222 viewer : source.method_51469().method_18456()) {
            if (viewer.method_5858(source) <= BROADCAST_DISTANCE_SQUARED
                    && ServerPlayNetworking.canSend(viewer, EmotePackets.STATE)) {
                sendState(viewer, source.method_5667(), emoteId);
            }
        }
    }

    /**
     * Layout is UUID then varint id, the order EmoteClientNetworking reads back.
     */
    private static void sendState(class_3222 target, UUID playerUuid, int emoteId) {
        class_2540 buffer = new class_2540(Unpooled.buffer());
        buffer.method_10797(playerUuid);
        buffer.method_10804(emoteId);
        ServerPlayNetworking.send(target, EmotePackets.STATE, buffer);
    }
}
