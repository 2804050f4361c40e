/*
 * Pairs an Ether pulse with a duration in ticks. write appends the duration as a varint after the
 * pulse's own bytes, and read decodes the same bytes back and rejects any leftovers.
 */
package fr.renrenix.rp.network;

import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/** Pulsation Éther accompagnée de sa durée effective en ticks. */
public record EtherWorldPulseDurationPayload(EtherWorldPulsePayload pulse, int durationTicks) {
    public static final int DEFAULT_TICKS = 300;
    public static final int MAX_TICKS = 2_400;

    /**
     * Durations from 1 to 2,400 are accepted, so 0 or 2,401 throws.
     */
    public EtherWorldPulseDurationPayload {
        if (pulse == null || durationTicks < 1 || durationTicks > MAX_TICKS) {
            throw new IllegalArgumentException("Invalid Ether pulse duration");
        }
    }

    public void write(class_2540 buffer) {
        pulse.write(buffer);
        buffer.method_10804(durationTicks);
    }

    public static EtherWorldPulseDurationPayload read(class_2540 buffer) {
        // The pulse fields are decoded inline because EtherWorldPulsePayload.read rejects any
        // bytes after the pulse, and here the duration follows.
        var result = new EtherWorldPulseDurationPayload(
                new EtherWorldPulsePayload(buffer.method_10790(), new class_2960(buffer.method_10800(128)),
                        new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                        buffer.readUnsignedByte(), buffer.readFloat()),
                buffer.method_10816()
        );
        if (buffer.isReadable()) throw new IllegalArgumentException("Trailing timed Ether pulse data");
        return result;
    }
}
