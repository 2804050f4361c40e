/*
 * Describes one Ether pulse: event id, dimension, source position, rank and intensity. The compact
 * constructor checks every field, so write only emits values within bounds and read throws on
 * anything outside them.
 */
package fr.renrenix.rp.network;

import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/** Pulsation Éther émise par le serveur dans la dimension du lanceur. */
public record EtherWorldPulsePayload(UUID eventId, class_2960 dimension, class_243 source, int rank, float intensity) {
    public EtherWorldPulsePayload {
        // The dimension string is at most 128 characters. Coordinates must be finite, with
        // field_1352 and field_1350 under 30,000,000 and field_1351 under 20,000 in magnitude.
        // Rank runs from 0 to 4, and intensity must lie in (0, 1].
        if (eventId == null || dimension == null || dimension.toString().length() > 128 || source == null
                || !Double.isFinite(source.field_1352) || !Double.isFinite(source.field_1351) || !Double.isFinite(source.field_1350)
                || Math.abs(source.field_1352) >= 30_000_000 || Math.abs(source.field_1350) >= 30_000_000
                || Math.abs(source.field_1351) >= 20_000 || rank < 0 || rank > 4
                || !Float.isFinite(intensity) || intensity <= 0 || intensity > 1) {
            throw new IllegalArgumentException("Invalid Ether pulse");
        }
    }

    public void write(class_2540 buffer) {
        buffer.method_10797(eventId);
        buffer.method_10788(dimension.toString(), 128);
        buffer.writeDouble(source.field_1352);
        buffer.writeDouble(source.field_1351);
        buffer.writeDouble(source.field_1350);
        // Rank is written as one byte and read back unsigned, which holds the 0 to 4 range
        // exactly.
        buffer.writeByte(rank);
        buffer.writeFloat(intensity);
    }

    public static EtherWorldPulsePayload read(class_2540 buffer) {
        EtherWorldPulsePayload event = new EtherWorldPulsePayload(buffer.method_10790(),
                new class_2960(buffer.method_10800(128)),
                new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readUnsignedByte(), buffer.readFloat());
        // Extra bytes throw, which is why the duration payload cannot call this method.
        if (buffer.isReadable()) throw new IllegalArgumentException("Trailing Ether pulse data");
        return event;
    }
}
