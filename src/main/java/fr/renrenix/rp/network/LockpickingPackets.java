/*
 * Carries the lockpicking minigame between server and client. The server sends OPEN with a session
 * and its four wards, then PROGRESS and CLOSE as play advances. The client sends ATTEMPT and
 * CANCEL, which are decoded on receipt and passed to LockpickingManager through server.execute.
 * Every message starts with the session UUID that says which attempt it belongs to.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.lockpicking.LockpickingChallenge;
import fr.renrenix.rp.lockpicking.LockpickingManager;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Typed canonical networking for the lockpicking capability. */
public final class LockpickingPackets {
    public static final class_2960 OPEN = id("lockpicking_open");
    public static final class_2960 ATTEMPT = id("lockpicking_attempt");
    public static final class_2960 PROGRESS = id("lockpicking_progress");
    public static final class_2960 CLOSE = id("lockpicking_close");
    public static final class_2960 CANCEL = id("lockpicking_cancel");

    /**
     * Outcome codes, which sendClose writes as a single byte.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 1;
    public static final int RESULT_CANCELLED = 2;
    public static final int RESULT_INVALID = 3;

    private LockpickingPackets() {}

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(ATTEMPT, (server, player, handler, buffer, responseSender) -> {
            final UUID sessionId;
            final int attemptSequence;
            final int nodeIndex;
            final long clientNanos;
            final float displayedPosition;
            final boolean unexpectedData;
            // A payload too short for these fields throws, is caught below, and the attempt never
            // reaches the manager.
            try {
                sessionId = buffer.method_10790();
                attemptSequence = buffer.method_10816();
                nodeIndex = buffer.method_10816();
                clientNanos = buffer.method_10792();
                displayedPosition = buffer.readFloat();
                // Trailing bytes do not drop the attempt here; the flag is passed on and
                // LockpickingManager.handleAttempt decides what to do.
                unexpectedData = buffer.isReadable();
                server.execute(() -> LockpickingManager.handleAttempt(
                    player, sessionId, attemptSequence, nodeIndex, clientNanos, displayedPosition, unexpectedData));
            } catch (RuntimeException ignored) {
                return;
            }
        });
        ServerPlayNetworking.registerGlobalReceiver(CANCEL, (server, player, handler, buffer, responseSender) -> {
            final UUID sessionId;
            final boolean unexpectedData;
            try {
                sessionId = buffer.method_10790();
                // As with attempts, extra bytes only set unexpectedData for
                // LockpickingManager.cancel.
                unexpectedData = buffer.isReadable();
                server.execute(() -> LockpickingManager.cancel(player, sessionId, unexpectedData));
            } catch (RuntimeException ignored) {
                return;
            }
        });
    }

    public static boolean canOpen(final class_3222 player) {
        // A null player counts as unable to open, so callers can check this before starting a
        // session.
        return player != null && ServerPlayNetworking.canSend(player, OPEN);
    }

    public static void sendOpen(final class_3222 player,
                                final UUID sessionId,
                                final String doorName,
                                final int remainingUses,
                                final long remainingAttemptMillis,
                                final List<LockpickingChallenge.Ward> wards) {
        // Nothing is sent unless exactly four wards are given; the count is still written so the
        // payload carries its own length.
        if (!canOpen(player) || wards == null || wards.size() != 4) return;
        final class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10797(sessionId);
        out.method_10788(doorName == null ? "" : doorName, 64);
        // Negative remaining uses are sent as 0.
        out.method_10804(Math.max(0, remainingUses));
        // The time left is clamped to 1..15000 ms: 20000 is sent as 15000, and 0 or a negative
        // value as 1.
        out.method_10791(Math.max(1L, Math.min(15000L, remainingAttemptMillis)));
        out.method_10804(wards.size());
        for (final LockpickingChallenge.Ward ward : wards) {
            // Each ward is written in this order: start position, speed per second, direction as
            // one byte, target centre, target half-width.
            out.writeFloat(ward.initialPosition());
            out.writeFloat(ward.speedPerSecond());
            out.writeByte(ward.direction());
            out.writeFloat(ward.targetCenter());
            out.writeFloat(ward.targetHalfWidth());
        }
        ServerPlayNetworking.send(player, OPEN, out);
    }

    public static void sendProgress(final class_3222 player, final UUID sessionId, final int completedWards) {
        // Progress and close messages are skipped silently when the player is null or cannot
        // receive the channel.
        if (player == null || !ServerPlayNetworking.canSend(player, PROGRESS)) return;
        final class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10797(sessionId);
        out.method_10804(completedWards);
        ServerPlayNetworking.send(player, PROGRESS, out);
    }

    public static void sendClose(final class_3222 player, final UUID sessionId, final int result) {
        if (player == null || !ServerPlayNetworking.canSend(player, CLOSE)) return;
        final class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10797(sessionId);
        out.writeByte(result);
        ServerPlayNetworking.send(player, CLOSE, out);
    }

    private static class_2960 id(final String path) {
        // All channels share the renrenix_rp namespace.
        return new class_2960("renrenix_rp", path);
    }
}
