/*
 * Keeps the client's copy of shaman communion state: one payload per owner UUID from the state
 * channels, plus the latest details payload. register hooks the renderer, a disconnect reset, an
 * end-of-tick expiry pass, and receivers for two details channels and three state channels. Each
 * receiver decodes on the network thread and drops malformed packets. It then moves to the client
 * thread, discards the packet if the connection or world changed since it arrived, resets the
 * cache on a new world, and stamps the entry with world time. The renderer reads back through
 * state, states and details.
 */
package fr.renrenix.rp.client.shaman;

import fr.renrenix.rp.jobs.shaman.ShamanVisibilityPolicy;
import fr.renrenix.rp.network.ShamanCommunionDetailsPayload;
import fr.renrenix.rp.network.ShamanCommunionPackets;
import fr.renrenix.rp.network.ShamanCommunionPayload;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_638;

public final class ShamanCommunionClient {
    /**
     * Pairs a payload with the world time it was stored at; the tick handler expires entries from
     * this stamp.
     */
    private record Received(ShamanCommunionPayload state, long at) {
    }

    /**
     * Insertion order drives eviction: the first key is the earliest inserted. A LinkedHashMap
     * keeps a key's position when it is put again, so an owner that keeps resending stays in its
     * original slot.
     */
    private static final Map<UUID, Received> STATES = new LinkedHashMap<>();
    /**
     * World object the cache belongs to, compared by reference; any difference clears states and
     * details.
     */
    private static class_638 observedWorld;
    private static ShamanCommunionDetailsPayload details;
    /**
     * World time of the last accepted details payload, used to drop details 60 ticks later.
     */
    private static long detailsReceivedAt;

    private ShamanCommunionClient() {
    }

    public static ShamanCommunionPayload state(UUID owner) {
        Received value = STATES.get(owner);
        return value == null ? null : value.state;
    }

    public static Collection<ShamanCommunionPayload> states() {
        return STATES.values().stream().map(Received::state).toList();
    }

    public static ShamanCommunionDetailsPayload details(long startedTick) {
        // Details belong to one communion; a caller asking with another start tick gets null
        // rather than stale data.
        return details != null && details.startedTick() == startedTick ? details : null;
    }

    public static void register() {
        ShamanCommunionRenderer.register();
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            STATES.clear();
            details = null;
            observedWorld = null;
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Catches a world switch, including to or from no world, before reading world time
            // below.
            if (client.field_1687 != observedWorld) {
                STATES.clear();
                details = null;
                observedWorld = client.field_1687;
            }
            if (client.field_1687 == null) {
                return;
            }
            long now = client.field_1687.method_8510();
            // Drops entries older than 240 ticks, and entries stamped in the future when world
            // time went backwards. Example: stored at 1000, removed once now is 1241.
            STATES.values().removeIf(value -> now < value.at || now - value.at > 240L);
            // Details live only 60 ticks, and are also dropped when world time went backwards.
            if (now < detailsReceivedAt || now - detailsReceivedAt > 60L) details = null;
        });

        // Each channel maps to one decoder: details plain or extended, state version 1 read, 2
        // readExtended, 3 readOrdered.
        registerDetails(ShamanCommunionPackets.DETAILS, false);
        registerDetails(ShamanCommunionPackets.DETAILS_V2, true);
        registerState(ShamanCommunionPackets.STATE, 1);
        registerState(ShamanCommunionPackets.STATE_V2, 2);
        registerState(ShamanCommunionPackets.STATE_V3, 3);
    }

    private static void registerDetails(class_2960 channel, boolean extended) {
        ClientPlayNetworking.registerGlobalReceiver(channel, (client, handler, buffer, sender) -> {
            ShamanCommunionDetailsPayload payload;
            try {
                payload = extended
                        ? ShamanCommunionDetailsPayload.readExtended(buffer)
                        : ShamanCommunionDetailsPayload.read(buffer);
            } catch (RuntimeException malformed) {
                return;
            }
            // Captured on the network thread so the queued task can tell whether the world changed
            // before it ran.
            class_638 packetWorld = client.field_1687;
            client.execute(() -> {
                // Stale packets are ignored: a different connection, no world, a different world,
                // or no player.
                if (client.method_1562() != handler || client.field_1687 == null || client.field_1687 != packetWorld || client.field_1724 == null) return;
                // A packet may land in a new world before the tick handler has reset the cache, so
                // the reset is repeated here.
                if (observedWorld != client.field_1687) {
                    STATES.clear();
                    details = null;
                    observedWorld = client.field_1687;
                }
                details = payload;
                detailsReceivedAt = client.field_1687.method_8510();
            });
        });
    }

    private static void registerState(class_2960 channel, int version) {
        ClientPlayNetworking.registerGlobalReceiver(channel, (client, handler, buffer, sender) -> {
            ShamanCommunionPayload payload;
            try {
                payload = version == 3 ? ShamanCommunionPayload.readOrdered(buffer)
                        : version == 2 ? ShamanCommunionPayload.readExtended(buffer) : ShamanCommunionPayload.read(buffer);
            } catch (RuntimeException malformed) {
                return;
            }
            class_638 packetWorld = client.field_1687;
            client.execute(() -> {
                if (client.method_1562() != handler || client.field_1687 == null || client.field_1687 != packetWorld || client.field_1724 == null) return;
                if (observedWorld != client.field_1687) {
                    STATES.clear();
                    details = null;
                    observedWorld = client.field_1687;
                }
                // Owners this player may not see are never cached.
                if (!ShamanVisibilityPolicy.visible(payload.owner(), client.field_1724.method_5667())) return;
                STATES.put(payload.owner(), new Received(payload, client.field_1687.method_8510()));
                // Evict the oldest entries once the cap is exceeded
                while (STATES.size() > 128) STATES.remove(STATES.keySet().iterator().next());
            });
        });
    }
}
