/*
 * Authorizes client-predicted block mining on the server. A client's intent packet opens an
 * Attempt keyed by the player's UUID and snapshots the block state and held item. When the same
 * player then attacks that exact block, the attempt is validated and a permission packet answers
 * it. The server tick re-checks started attempts every REFRESH_TICKS and expires stale ones with a
 * denial, while disconnects and server stop discard entries. ATTEMPTS holds at most one attempt
 * per player, and a newer intent silently replaces an older one.
 */
package fr.renrenix.rp.mining;

import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.RegenerativeMiningManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class MiningPredictionServer {
    private static final Map<UUID, Attempt> ATTEMPTS = new HashMap<>();
    private static boolean registered;

    private MiningPredictionServer() {}

    public static void register() {
        if (registered) return;
        registered = true;

        ServerPlayNetworking.registerGlobalReceiver(MiningPredictionProtocol.INTENT,
                (server, player, handler, buf, response) -> {
                    // Expects exactly 17 bytes: a 1-byte flag, the 8-byte nonce and 8 bytes for
                    // the position. Packets of any other length are dropped.
                    if (buf.readableBytes() != 17) return;
                    boolean begin = buf.readBoolean();
                    long nonce = buf.readLong();
                    class_2338 pos = buf.method_10811();
                    // Fields are read on the receiving thread, but ATTEMPTS, a plain HashMap, is
                    // only touched inside server.execute.
                    server.execute(() -> {
                        if (!begin) {
                            Attempt old = ATTEMPTS.get(player.method_5667());
                            // An end message cancels only the attempt with the same nonce, so a
                            // late end from an earlier attempt cannot remove a newer one.
                            if (old != null && old.nonce == nonce) ATTEMPTS.remove(player.method_5667());
                            return;
                        }
                        // A begin needs a positive nonce and a position that passes inReach when
                        // it arrives; failures are silent and send no denial.
                        if (nonce <= 0 || !inReach(player, pos)) return;
                        ATTEMPTS.put(player.method_5667(), new Attempt(player, nonce, pos));
                    });
                });

        AttackBlockCallback.EVENT.register((player, world, hand, pos, side) -> {
            if (!world.method_8608() && hand == class_1268.field_5808
                    && player instanceof class_3222 serverPlayer) {
                Attempt attempt = ATTEMPTS.get(player.method_5667());
                // Requires the same player object, the exact intent position and an attempt not
                // yet started, so only the first matching attack is judged; later attacks fall
                // through.
                if (attempt != null && attempt.player == serverPlayer && attempt.pos.equals(pos)
                        && !attempt.started) {
                    attempt.started = true;
                    attempt.allowed = valid(attempt);
                    send(attempt, attempt.allowed);
                    // A denied attempt is removed at once; an allowed one stays for the tick
                    // refreshes.
                    if (!attempt.allowed) ATTEMPTS.remove(player.method_5667());
                }
            }
            // Returns the same class_1269.field_5811 in every branch, so the verdict only travels
            // by packet.
            return class_1269.field_5811;
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            var iterator = ATTEMPTS.values().iterator();
            while (iterator.hasNext()) {
                Attempt attempt = iterator.next();
                // Attempts whose player belongs to a different server instance are skipped.
                if (attempt.player.method_5682() != server) continue;
                // Age counts from the intent, not from the attack. An intent never followed by a
                // matching attack is denied after 20 ticks, and any attempt is denied after
                // MAX_ATTEMPT_TICKS (1200).
                long age = server.method_3780() - attempt.startedAt;
                if (age > MiningPredictionProtocol.MAX_ATTEMPT_TICKS
                        || (!attempt.started && age > 20)) {
                    send(attempt, false);
                    iterator.remove();
                    continue;
                }
                // Started attempts are re-validated when age is a multiple of REFRESH_TICKS, so at
                // ages 5, 10, 15 and so on for a value of 5. A failed refresh sends false and
                // drops the attempt.
                if (attempt.started && age % MiningPredictionProtocol.REFRESH_TICKS == 0) {
                    boolean allowed = valid(attempt);
                    send(attempt, allowed);
                    if (!allowed) iterator.remove();
                }
            }
        });

        // Removing the entry on disconnect sends nothing to the departing client.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                ATTEMPTS.remove(handler.field_14140.method_5667()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ATTEMPTS.clear());
    }

    /**
     * Used both when an intent arrives and at every validation, so leaving the 36.0 method_1025
     * bound, dying, being downed or changing game mode ends a running attempt at its next refresh.
     */
    private static boolean inReach(class_3222 player, class_2338 pos) {
        return player.field_13974.method_14257() == class_1934.field_9215
                && player.method_5805() && !DeathManager.isDowned(player)
                && player.method_33571().method_1025(class_243.method_24953(pos)) <= 36.0
                && player.method_51469().method_22340(pos)
                && player.method_51469().method_8621().method_11952(pos)
                && player.method_51469().method_8505(player, pos);
    }

    /**
     * Beyond inReach, the player must still be in the recorded world and the block at pos must
     * still match the recorded state's block. The main-hand stack must pass class_1799.method_7973
     * against the snapshot tool, and RegenerativeMiningManager must still allow the harvest, so
     * switching items mid-dig denies at the next refresh.
     */
    private static boolean valid(Attempt attempt) {
        class_3222 player = attempt.player;
        return player.method_51469() == attempt.world && inReach(player, attempt.pos)
                && player.method_51469().method_8320(attempt.pos)
                        .method_27852(attempt.state.method_26204())
                && class_1799.method_7973(player.method_6047(), attempt.tool)
                && RegenerativeMiningManager.canBeginAuthorizedHarvest(player, attempt.pos);
    }

    /**
     * Clients without the permission channel get nothing, yet callers still keep or remove the
     * attempt as if it were sent. The packet holds the nonce, position, the state's
     * class_2248.method_9507 id and then the verdict, so the client can match the answer to its
     * own nonce.
     */
    private static void send(Attempt attempt, boolean allowed) {
        if (!ServerPlayNetworking.canSend(attempt.player,
                MiningPredictionProtocol.PERMISSION)) return;
        class_2540 buf = PacketByteBufs.create();
        buf.writeLong(attempt.nonce);
        buf.method_10807(attempt.pos);
        buf.method_10804(class_2248.method_9507(attempt.state));
        buf.writeBoolean(allowed);
        ServerPlayNetworking.send(attempt.player, MiningPredictionProtocol.PERMISSION, buf);
    }

    private static final class Attempt {
        final class_3222 player;
        final class_3218 world;
        final class_2338 pos;
        final class_2680 state;
        final class_1799 tool;
        final long nonce;
        final long startedAt;
        boolean started;
        boolean allowed;

        /**
         * World, state and tool are captured when the intent arrives, and valid checks later
         * conditions against these snapshots; startedAt is the server's method_3780 count at that
         * moment.
         */
        Attempt(class_3222 player, long nonce, class_2338 pos) {
            this.player = player;
            this.world = player.method_51469();
            this.pos = pos.method_10062();
            this.state = world.method_8320(pos);
            this.tool = player.method_6047().method_7972();
            this.nonce = nonce;
            this.startedAt = player.method_5682().method_3780();
        }
    }
}
