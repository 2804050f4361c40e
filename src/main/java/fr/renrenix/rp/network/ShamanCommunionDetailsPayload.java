/*
 * Holds the private half of a shaman communion: start tick, spirit snapshot, the number of
 * composition spirits still to call, and a busy flag. Two wire layouts differ only in how the
 * snapshot is encoded. A buffer must be read with the reader that matches its writer: read for
 * write, readExtended for writeExtended.
 */
package fr.renrenix.rp.network;

import net.minecraft.class_2540;

public record ShamanCommunionDetailsPayload(
        long startedTick,
        ShamanSpiritSnapshot snapshot,
        int compositionCount,
        boolean ritualBusy
) {
    public static final int MAX_BYTES = 128;

    public ShamanCommunionDetailsPayload {
        if (startedTick < 0L || snapshot == null || compositionCount < 0 || compositionCount > 3) {
            throw new IllegalArgumentException("Invalid private communion state");
        }
    }

    public void write(class_2540 buffer) {
        buffer.writeLong(startedTick);
        snapshot.write(buffer);
        buffer.writeByte(compositionCount);
        buffer.writeBoolean(ritualBusy);
    }

    public void writeExtended(class_2540 buffer) {
        buffer.writeLong(startedTick);
        snapshot.writeExtended(buffer);
        buffer.writeByte(compositionCount);
        buffer.writeBoolean(ritualBusy);
    }

    public static ShamanCommunionDetailsPayload read(class_2540 buffer) {
        return readFields(buffer, false);
    }

    public static ShamanCommunionDetailsPayload readExtended(class_2540 buffer) {
        return readFields(buffer, true);
    }

    private static ShamanCommunionDetailsPayload readFields(class_2540 buffer, boolean extended) {
        // The size cap is checked on the whole remaining buffer before any field is parsed.
        if (buffer.readableBytes() > MAX_BYTES) {
            throw new IllegalArgumentException("Oversized communion details");
        }
        // Arguments are evaluated left to right, matching the write order. The constructor then
        // rejects a negative tick, a null snapshot, or a composition count outside 0..3.
        ShamanCommunionDetailsPayload result = new ShamanCommunionDetailsPayload(
                buffer.readLong(),
                extended ? ShamanSpiritSnapshot.readExtended(buffer) : ShamanSpiritSnapshot.read(buffer),
                buffer.readUnsignedByte(), ShamanSpiritSnapshot.readFlag(buffer));
        if (buffer.isReadable()) {
            throw new IllegalArgumentException("Trailing communion details");
        }
        return result;
    }
}
