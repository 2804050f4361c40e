/*
 * Receives open, progress and close messages for a lockpicking session and sends attempts and
 * cancellations back. Each receiver decodes and checks the whole packet on the networking thread
 * and drops it silently if anything is off. The screen is opened or updated only through
 * client.execute. Progress and close updates reach only the open LockpickingScreen whose session
 * ID matches.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.client.screen.LockpickingScreen;
import fr.renrenix.rp.lockpicking.LockpickingChallenge;
import fr.renrenix.rp.network.LockpickingPackets;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;

/** Receives lockpicking session packets from the server and sends the player's attempts back. */
public final class LockpickingClientNetworking {
    private LockpickingClientNetworking() {
    }

    public static void register() {
        // The read order is fixed: session UUID, door name of at most 64 characters, remaining
        // uses, duration in milliseconds, then the ward count.
        ClientPlayNetworking.registerGlobalReceiver(LockpickingPackets.OPEN, (client, handler, buffer, responseSender) -> {
            try {
                UUID sessionId = buffer.method_10790();
                String doorName = buffer.method_10800(64);
                int remainingUses = buffer.method_10816();
                long durationMillis = buffer.method_10792();
                int count = buffer.method_10816();
                // The packet is accepted only with exactly four wards, 1–3 remaining uses and a
                // duration of 1–15000 ms; anything else is dropped before the wards are read.
                if (count != 4
                    || remainingUses < 1
                    || remainingUses > 3
                    || durationMillis < 1L
                    || durationMillis > 15000L) {
                    return;
                }
                List<LockpickingChallenge.Ward> wards = new ArrayList<>(count);
                // Each ward is read as two floats, a byte and two more floats, in the order the
                // Ward constructor takes them.
                for (int index = 0; index < count; index++) {
                    wards.add(new LockpickingChallenge.Ward(
                        buffer.readFloat(),
                        buffer.readFloat(),
                        buffer.readByte(),
                        buffer.readFloat(),
                        buffer.readFloat()
                    ));
                }
                // Leftover bytes mean the layout did not match, so the whole packet is rejected.
                if (buffer.isReadable()) {
                    return;
                }
                // An unmodifiable copy is passed to the screen so the list cannot change after it
                // crosses to the client thread.
                List<LockpickingChallenge.Ward> immutableWards = List.copyOf(wards);
                client.execute(() -> client.method_1507(new LockpickingScreen(
                    sessionId,
                    doorName,
                    remainingUses,
                    durationMillis,
                    immutableWards
                )));
            } catch (RuntimeException malformedPacket) {
                // Malformed packets are ignored.
            }
        });

        // Progress for another session, or with no lockpicking screen open, is ignored.
        ClientPlayNetworking.registerGlobalReceiver(LockpickingPackets.PROGRESS, (client, handler, buffer, responseSender) -> {
            try {
                UUID sessionId = buffer.method_10790();
                int completedWards = buffer.method_10816();
                if (buffer.isReadable()) {
                    return;
                }
                client.execute(() -> {
                    if (client.field_1755 instanceof LockpickingScreen screen && screen.matches(sessionId)) {
                        screen.acceptProgress(completedWards);
                    }
                });
            } catch (RuntimeException malformedPacket) {
                // Malformed packets are ignored.
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(LockpickingPackets.CLOSE, (client, handler, buffer, responseSender) -> {
            try {
                UUID sessionId = buffer.method_10790();
                int result = buffer.readUnsignedByte();
                // The result must be 0–3; the byte is read unsigned, so only the upper bound can
                // actually reject a value.
                if (buffer.isReadable() || result < 0 || result > 3) {
                    return;
                }
                client.execute(() -> {
                    if (client.field_1755 instanceof LockpickingScreen screen && screen.matches(sessionId)) {
                        screen.finish(result);
                    }
                });
            } catch (RuntimeException malformedPacket) {
                // Malformed packets are ignored.
            }
        });
    }

    /**
     * Fields are written as UUID, sequence, ward index, elapsed milliseconds and cursor position;
     * the server has to read them in this order. Nothing is sent when the ID is null or the
     * channel cannot be sent on.
     */
    public static void sendAttempt(
        UUID sessionId,
        int sequence,
        int wardIndex,
        long elapsedMillis,
        float cursorPosition
    ) {
        if (sessionId == null || !ClientPlayNetworking.canSend(LockpickingPackets.ATTEMPT)) {
            return;
        }
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10797(sessionId);
        out.method_10804(sequence);
        out.method_10804(wardIndex);
        out.method_10791(elapsedMillis);
        out.writeFloat(cursorPosition);
        ClientPlayNetworking.send(LockpickingPackets.ATTEMPT, out);
    }

    /**
     * Sends only the session UUID, with the same guards as sendAttempt.
     */
    public static void sendCancel(UUID sessionId) {
        if (sessionId == null || !ClientPlayNetworking.canSend(LockpickingPackets.CANCEL)) {
            return;
        }
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10797(sessionId);
        ClientPlayNetworking.send(LockpickingPackets.CANCEL, out);
    }
}
