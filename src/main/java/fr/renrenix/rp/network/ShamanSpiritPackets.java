/*
 * Runs server-side spirit sessions, one per player, keyed by UUID in the static SESSIONS map.
 * open() binds a session to the held focus item and sends the opening state. Action packets are
 * decoded on receipt, then checked against the session on the server thread through
 * ShamanSpiritSession.accept. Every 20 ticks each session is revalidated and its state is resent,
 * and invalid sessions are dropped. Sessions are also removed on close, disconnect and server
 * stop.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.items.ShamanFocusItem;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class ShamanSpiritPackets {
    public static final class_2960 ACTION = new class_2960("renrenix_rp", "shaman_spirit_action");
    public static final class_2960 STATE = new class_2960("renrenix_rp", "shaman_spirit_state");
    /**
     * Holds at most one session per player, because a new open() replaces the previous entry.
     */
    private static final Map<UUID, ShamanSpiritSession> SESSIONS = new HashMap<>();
    /**
     * Makes registerServer idempotent, so the receivers and event hooks are registered only once.
     */
    private static boolean registered;

    private ShamanSpiritPackets() {}

    public static void registerServer() {
        if (registered) return;
        registered = true;
        ShamanCommunionPackets.registerServer();
        ServerPlayNetworking.registerGlobalReceiver(ACTION, (server, player, handler, buffer, sender) -> {
            ShamanSpiritActionPayload request;
            // A malformed packet is dropped without any reply.
            try {
                request = ShamanSpiritActionPayload.read(buffer);
            } catch (RuntimeException invalid) {
                return;
            }
            server.execute(() -> {
                // Handling is deferred to the server thread. The request is discarded if the
                // player's current connection is no longer the one it arrived on, or if
                // method_14239() is true.
                if (player.field_13987 != handler || player.method_14239()) return;
                handle(player, request);
            });
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> SESSIONS.remove(handler.field_14140.method_5667()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SESSIONS.clear());
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.method_3780() % 20 != 0) return;
            Iterator<Map.Entry<UUID, ShamanSpiritSession>> iterator = SESSIONS.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, ShamanSpiritSession> entry = iterator.next();
                // Players who are no longer on the player list lose their session without a
                // message.
                class_3222 player = server.method_3760().method_14602(entry.getKey());
                if (player == null) {
                    iterator.remove();
                    continue;
                }
                ShamanSpiritSession session = entry.getValue();
                boolean valid = valid(player, session);
                // A valid session gets a refresh with sequence 0. An invalid one is sent a last
                // unavailable snapshot with a message, and then removed.
                send(player, session, 0, false, valid,
                        valid ? "" : "Les présences se sont éloignées. Tenez le Cœur pour les retrouver.", !valid);
                if (!valid) iterator.remove();
            }
        });
    }

    public static void open(class_3222 player) {
        if (player == null || !player.method_5682().method_18854() || !eligible(player)
                || !ServerPlayNetworking.canSend(player, STATE)) return;
        // The main hand is used if it holds the focus; otherwise the offhand is tried, and open()
        // returns without a session if neither holds it.
        boolean mainHand = player.method_6047().method_7909() instanceof ShamanFocusItem;
        class_1799 relic = player.method_5998(mainHand ? class_1268.field_5808 : class_1268.field_5810);
        if (!(relic.method_7909() instanceof ShamanFocusItem)) return;
        // Stores the exact stack object, the hand, the dimension and the tick. A new random nonce
        // makes requests from any earlier session fail the nonce check.
        ShamanSpiritSession session = new ShamanSpiritSession(UUID.randomUUID(), relic, mainHand, dimension(player), tick(player));
        SESSIONS.put(player.method_5667(), session);
        send(player, session, 0, true, true, "Les gestes du Cœur se font dans le monde.", false);
    }

    private static void handle(class_3222 player, ShamanSpiritActionPayload request) {
        ShamanSpiritSession session = SESSIONS.get(player.method_5667());
        if (session == null) return;
        class_1268 hand = session.mainHand() ? class_1268.field_5808 : class_1268.field_5810;
        ShamanSpiritSession.Decision decision = session.accept(request, player.method_5998(hand),
                session.mainHand(), dimension(player), eligible(player), tick(player));
        // The session is ended only when the failing request carries the current nonce.
        if (decision == ShamanSpiritSession.Decision.INVALID_CONTEXT) {
            if (session.nonce().equals(request.nonce())) {
                send(player, session, request.sequence(), false, false,
                        "Les présences se sont éloignées. Tenez le Cœur pour les retrouver.", true);
                SESSIONS.remove(player.method_5667());
            }
            // Une requête d'une ancienne session ne touche pas à la session courante.
            return;
        }
        // A reused or older sequence number is ignored without a reply.
        if (decision == ShamanSpiritSession.Decision.REPLAY) return;
        if (decision == ShamanSpiritSession.Decision.TOO_FAST) {
            send(player, session, request.sequence(), false, false, "Laissez un instant à vos esprits.", false);
            return;
        }
        // close ends the session without sending a reply.
        if (request.action().equals("close")) {
            SESSIONS.remove(player.method_5667());
            return;
        }
        // Every other action that passes the session checks is still answered as not accepted,
        // with a hint to use the item in the world. No spirit action is carried out here.
        send(player, session, request.sequence(), false, false,
                "Utilisez le Cœur dans le monde pour communiquer avec vos esprits.", false);
    }

    private static boolean eligible(class_3222 player) {
        return ShamanSpiritManager.isShaman(player) && ShamanSpiritManager.hasFocus(player) && player.method_5805()
                && !player.method_7325() && !DeathManager.isDowned(player)
                && ShamanSpiritManager.commandState(player).available();
    }

    private static boolean valid(class_3222 player, ShamanSpiritSession session) {
        return session.valid(player.method_5998(session.mainHand() ? class_1268.field_5808 : class_1268.field_5810),
                session.mainHand(), dimension(player), eligible(player), tick(player));
    }

    /**
     * The int tick counter is read as unsigned, so a wrapped value stays non-negative; for
     * example, -1 becomes 4294967295.
     */
    private static long tick(class_3222 player) { return Integer.toUnsignedLong(player.method_5682().method_3780()); }

    /**
     * The dimension is compared as its identifier string.
     */
    private static String dimension(class_3222 player) { return player.method_37908().method_27983().method_29177().toString(); }

    private static void send(class_3222 player, ShamanSpiritSession session, int sequence, boolean open,
            boolean accepted, String message, boolean unavailable) {
        if (!ServerPlayNetworking.canSend(player, STATE)) return;
        ShamanSpiritStatePayload payload = new ShamanSpiritStatePayload(session.nonce(), sequence, open, accepted,
                message, snapshot(player, unavailable));
        class_2540 buffer = PacketByteBufs.create();
        payload.write(buffer);
        ServerPlayNetworking.send(player, STATE, buffer);
    }

    /**
     * The values are clamped before they are placed in the snapshot. Each cooldown is kept between
     * 0 and 604,800 seconds (seven days), and every type in ALL_TYPES gets an entry, with 0 when
     * missing. Mastery is held to 1–20, the maximum to 1–10,000, and the resource to the range 0
     * up to that maximum. The LinkedHashMap keeps the cooldowns in ALL_TYPES order.
     */
    static ShamanSpiritSnapshot snapshot(class_3222 player, boolean unavailable) {
        ShamanSpiritManager.CommandState state = ShamanSpiritManager.commandState(player);
        if (unavailable || !state.available()) return ShamanSpiritSnapshot.unavailable();
        Map<String, Long> cooldowns = new LinkedHashMap<>();
        ShamanSpiritSnapshot.ALL_TYPES.forEach(type -> cooldowns.put(type,
                Math.max(0L, Math.min(604800L,
                        state.summonRemainingSeconds().getOrDefault(type, 0L)))));
        int maximum = Math.max(1, Math.min(10000, state.maxResource()));
        return new ShamanSpiritSnapshot(true,
                Math.max(1, Math.min(20, state.mastery())),
                state.limit(), Math.max(0, Math.min(maximum, state.resource())), maximum, state.summonCost(),
                state.activeIds(), state.posture(), state.posturesUnlocked(), state.convergenceUnlocked(),
                Math.max(0L, Math.min(604800L, state.convergenceRemainingSeconds())),
                state.convergenceActive(), state.afkDormant(), cooldowns, state.convergenceCost());
    }
}
