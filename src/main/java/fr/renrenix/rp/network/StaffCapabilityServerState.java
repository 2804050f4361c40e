/*
 * Keeps verified players' staff capabilities in sync with their clients: begin and syncFresh start
 * tracking a player and force a SYNC packet, and each server tick re-resolves every tracked player
 * and sends only when the snapshot differs from the last one sent. TRACKED and LAST_SENT are
 * shared state guarded by the class lock. Players who are no longer found or no longer verified
 * are forgotten on the next tick, and disconnects forget them at once.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.security.OfficialServerAuth;
import fr.renrenix.rp.staff.StaffCapabilityResolver;
import fr.renrenix.rp.staff.StaffCapabilitySnapshot;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class StaffCapabilityServerState {
    /**
     * Players re-resolved on every tick.
     */
    private static final Set<UUID> TRACKED = new HashSet<>();
    /**
     * Last snapshot sent per player, used to skip unchanged sends on tick.
     */
    private static final Map<UUID, StaffCapabilitySnapshot> LAST_SENT = new HashMap<>();
    private static boolean registered;

    private StaffCapabilityServerState() {
    }

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        ServerTickEvents.END_SERVER_TICK.register(StaffCapabilityServerState::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                forget(handler.field_14140.method_5667()));
    }

    public static StaffCapabilitySnapshot begin(class_3222 player) {
        if (player == null || !OfficialServerAuth.isVerified(player)) {
            // Unverified players get NONE without their capabilities being resolved or tracked.
            return StaffCapabilitySnapshot.NONE;
        }
        synchronized (StaffCapabilityServerState.class) {
            TRACKED.add(player.method_5667());
        }
        return syncFresh(player);
    }

    public static StaffCapabilitySnapshot syncFresh(class_3222 player) {
        // The snapshot is resolved and returned even for unverified players, but only verified
        // ones are tracked and sent it.
        StaffCapabilitySnapshot snapshot = StaffCapabilityResolver.snapshot(player);
        if (player != null && OfficialServerAuth.isVerified(player)) {
            synchronized (StaffCapabilityServerState.class) {
                TRACKED.add(player.method_5667());
            }
            send(player, snapshot, true);
        }
        return snapshot;
    }

    public static synchronized void forget(UUID playerId) {
        TRACKED.remove(playerId);
        LAST_SENT.remove(playerId);
    }

    public static synchronized void clearRuntime() {
        TRACKED.clear();
        LAST_SENT.clear();
    }

    private static void tick(MinecraftServer server) {
        Set<UUID> tracked;
        synchronized (StaffCapabilityServerState.class) {
            // Iterates over a copy so forget calls inside the loop can change TRACKED without
            // disturbing the iteration.
            tracked = Set.copyOf(TRACKED);
        }
        for (UUID playerId : tracked) {
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player == null || !OfficialServerAuth.isVerified(player)) {
                forget(playerId);
                continue;
            }
            send(player, StaffCapabilityResolver.snapshot(player), false);
        }
    }

    private static void send(class_3222 player, StaffCapabilitySnapshot snapshot,
                             boolean force) {
        // When the client cannot receive the channel nothing is recorded in LAST_SENT, so a later
        // tick sends once it can, as long as the player is still tracked.
        if (!ServerPlayNetworking.canSend(player, StaffCapabilityProtocol.SYNC)) return;

        synchronized (StaffCapabilityServerState.class) {
            // A forced send skips the equality check but still records the snapshot, so the
            // identical snapshot on the next tick is not resent.
            if (!force && snapshot.equals(LAST_SENT.get(player.method_5667()))) return;
            LAST_SENT.put(player.method_5667(), snapshot);
        }

        class_2540 buf = new class_2540(Unpooled.buffer());
        StaffCapabilityProtocol.write(buf, snapshot);
        ServerPlayNetworking.send(player, StaffCapabilityProtocol.SYNC, buf);
    }
}
