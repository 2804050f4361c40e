/*
 * Holds back a client-side prediction at one position until the server grants permission, tracked
 * as a single current Attempt. defer captures the world, player, connection, block state and held
 * item, then sends an INTENT with a fresh nonce; the PERMISSION handler matches replies by
 * connection, nonce, position and block and opens a 15-tick window on a shared tick clock.
 * allowProgress is consulted as progress continues and runs the stored prediction once on the
 * first permitted call, while finishPrediction, cancelled, the tick check and disconnect end the
 * attempt. Releasing an attempt sends an INTENT carrying the same nonce with a false flag.
 */
package fr.renrenix.rp.client.mining;

import fr.renrenix.rp.mining.MiningPredictionProtocol;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_2846;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_7204;
import net.minecraft.class_746;

public final class MiningPredictionClient {
    /**
     * At most one attempt exists; clear detaches it before any side effects.
     */
    private static Attempt current;
    /**
     * Incremented at the start of every client tick; permission windows are measured against it.
     */
    private static long clock;
    /**
     * Last nonce handed out; defer keeps nonces positive.
     */
    private static long nextNonce;
    /**
     * Keeps the receiver and events from being registered twice.
     */
    private static boolean registered;
    private MiningPredictionClient() {}

    public static void register() {
        if (registered) return;
        registered = true;
        ClientPlayNetworking.registerGlobalReceiver(MiningPredictionProtocol.PERMISSION, (client, handler, buf, response) -> {
            // Replies outside 18..22 bytes, or with bytes left after the four reads, are dropped
            // before any state is touched.
            if (buf.readableBytes() < 18 || buf.readableBytes() > 22) return;
            long nonce = buf.readLong();
            class_2338 pos = buf.method_10811();
            int state = buf.method_10816();
            boolean allowed = buf.readBoolean();
            if (buf.isReadable()) return;
            // Matching runs via client.execute; a reply for a replaced attempt, another
            // connection, another nonce or position, a block no longer matching the captured one,
            // or a changed context is ignored.
            client.execute(() -> {
                Attempt a = current;
                if (a == null || a.network != handler || a.nonce != nonce || !a.pos.equals(pos)
                        || !class_2248.method_9531(state).method_27852(a.state.method_26204()) || !contextMatches(client, a)) return;
                // A grant sets allowedUntil to clock + 15, e.g. a reply at clock 100 permits
                // progress while clock stays below 115; a denial sets it to -1.
                a.allowedUntil = allowed ? clock + 15L : -1L;
                if (allowed) a.everAllowed = true;
                else if (deniedBeforeAnyStart(a.everAllowed, a.initialized)) {
                    a.finished = true;
                    a.prediction = null;
                }
            });
        });
        // Advances the clock, then aborts the attempt when survival() fails, the context changed,
        // or field_1886's method_1434 is false.
        ClientTickEvents.START_CLIENT_TICK.register(client -> { clock++; if (current != null && (!survival(client) || !contextMatches(client, current) || !client.field_1690.field_1886.method_1434())) clear(client, true); });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear(client, false));
    }

    public static boolean survival(class_310 client) {
        return client.field_1761 != null && client.field_1761.method_2920() == class_1934.field_9215;
    }

    static boolean deniedBeforeAnyStart(boolean everAllowed, boolean initialized) {
        return !everAllowed && !initialized;
    }

    /**
     * Returns false with nothing changed when an attempt at pos is live in the same context.
     * Otherwise the old attempt is aborted and a new one stored; true is returned even when INTENT
     * cannot be sent, leaving allowedUntil at -1.
     */
    public static boolean defer(class_310 client, class_2338 pos, class_2350 side, class_7204 prediction) {
        if (current != null && current.pos.equals(pos) && contextMatches(client, current)) return false;
        clear(client, true);
        if (client.field_1687 == null || client.field_1724 == null || client.method_1562() == null) return false;
        long nonce = ++nextNonce;
        // Wrapping past the long range restarts at 1, so nonces stay positive.
        if (nonce <= 0L) nonce = nextNonce = 1L;
        current = new Attempt(client, nonce, pos, side, prediction);
        if (ClientPlayNetworking.canSend(MiningPredictionProtocol.INTENT)) {
            class_2540 buf = PacketByteBufs.create();
            buf.writeBoolean(true);
            buf.writeLong(nonce);
            buf.method_10807(pos);
            ClientPlayNetworking.send(MiningPredictionProtocol.INTENT, buf);
        }
        return true;
    }

    public static boolean allowProgress(class_310 client, class_2338 pos) {
        Attempt a = current;
        if (a == null) return true;
        // A different position or changed context aborts the attempt and refuses progress.
        if (!a.pos.equals(pos) || !contextMatches(client, a)) { clear(client, true); return false; }
        if (a.finished || a.allowedUntil <= clock) {
            // If the prediction had started, the attempt is finished, released and method_2925 is
            // called; the finished flag makes this happen once.
            if (a.initialized && !a.finished && client.field_1761 != null) {
                a.finished = true;
                a.prediction = null;
                release(a);
                client.field_1761.method_2925();
            }
            return false;
        }
        // The first permitted call runs the prediction with 0, then drops it so it never repeats.
        if (!a.initialized) {
            a.initialized = true;
            a.prediction.predict(0);
            a.prediction = null;
        }
        return !a.finished;
    }

    public static void finishPrediction(class_310 client, class_2338 pos) {
        // Marks the attempt finished without clearing it, so allowProgress keeps returning false
        // until defer replaces it.
        if (current != null && current.pos.equals(pos)) { current.finished = true; current.prediction = null; release(current); }
    }

    /**
     * Aborts toward the server only when the prediction never started.
     */
    public static void cancelled(class_310 client) { clear(client, current != null && !current.initialized); }

    /**
     * Identity checks on world, player and connection, then the block at pos must still be the
     * captured block and the method_6047 item must equal the saved tool under method_7973.
     */
    private static boolean contextMatches(class_310 client, Attempt a) {
        return client.field_1687 == a.world && client.field_1724 == a.player && client.method_1562() == a.network
                && client.field_1687 != null && client.field_1687.method_8320(a.pos).method_27852(a.state.method_26204())
                && class_1799.method_7973(client.field_1724.method_6047(), a.tool);
    }

    private static void clear(class_310 client, boolean abort) {
        Attempt a = current; current = null;
        if (a == null) return;
        // An unfinished attempt on the same connection is undone: a started one via method_2925,
        // an unstarted one by sending a class_2846 with field_12971. After release, method_8517
        // gets the player's id, pos and -1 if world and player are unchanged.
        if (abort && !a.finished && client.method_1562() == a.network) {
            if (a.initialized && client.field_1761 != null) client.field_1761.method_2925();
            else a.network.method_2883(new class_2846(class_2846.class_2847.field_12971, a.pos, a.side));
        }
        release(a);
        if (client.field_1687 == a.world && client.field_1724 == a.player) client.field_1687.method_8517(a.player.method_5628(), a.pos, -1);
    }

    private static void release(Attempt a) {
        // Sent only on the attempt's own connection and while INTENT can be sent.
        if (class_310.method_1551().method_1562() != a.network || !ClientPlayNetworking.canSend(MiningPredictionProtocol.INTENT)) return;
        class_2540 buf = PacketByteBufs.create();
        buf.writeBoolean(false);
        buf.writeLong(a.nonce);
        buf.method_10807(a.pos);
        ClientPlayNetworking.send(MiningPredictionProtocol.INTENT, buf);
    }

    /**
     * World, player and connection are kept for identity comparison against the client's current
     * ones; pos and tool are stored through method_10062 and method_7972.
     */
    private static final class Attempt {
        final class_638 world;
        final class_746 player;
        final class_634 network;
        final long nonce;
        final class_2338 pos;
        final class_2350 side;
        final class_2680 state;
        final class_1799 tool;
        class_7204 prediction;
        /**
         * -1 means no permission window is open.
         */
        long allowedUntil = -1L;
        boolean initialized;
        boolean everAllowed;
        boolean finished;

        Attempt(class_310 client, long nonce, class_2338 pos, class_2350 side, class_7204 prediction) {
            world = client.field_1687;
            player = client.field_1724;
            network = client.method_1562();
            this.nonce = nonce;
            this.pos = pos.method_10062();
            this.side = side;
            state = world.method_8320(pos);
            tool = player.method_6047().method_7972();
            this.prediction = prediction;
        }
    }
}
