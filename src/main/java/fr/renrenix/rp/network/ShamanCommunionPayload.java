/*
 * Defines an immutable snapshot of a shaman communion and its three wire formats. The compact
 * constructor validates every instance, whether built in code or decoded. The base format carries
 * only the low five mask bits and indexes the selected type in TYPES. The extended format indexes
 * ALL_TYPES, keeps six mask bits and appends the visible mask. The ordered format adds the
 * presentation order on top of the extended format. Each reader mirrors one writer and rejects
 * leftover bytes, so a payload must be read with the reader that matches the writer used.
 */
package fr.renrenix.rp.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_243;
import net.minecraft.class_2540;

public record ShamanCommunionPayload(
        UUID owner,
        boolean active,
        long startedTick,
        class_243 origin,
        float baseYaw,
        class_1268 hand,
        boolean sneaking,
        String selectedTypeId,
        int availableMask,
        int linkedMask,
        int linkStage,
        int visibleMask,
        List<Integer> presentationOrder) {

    /**
     * Defaults to visible mask 0x1F (the five low places) and no presentation order, which matches
     * what the base reader produces.
     */
    public ShamanCommunionPayload(UUID owner, boolean active, long startedTick, class_243 origin,
            float baseYaw, class_1268 hand, boolean sneaking, String selectedTypeId, int availableMask,
            int linkedMask, int linkStage) {
        this(owner, active, startedTick, origin, baseYaw, hand, sneaking, selectedTypeId,
                availableMask, linkedMask, linkStage, 0x1F, List.of());
    }

    /**
     * Takes an explicit visible mask and leaves the presentation order empty.
     */
    public ShamanCommunionPayload(UUID owner, boolean active, long startedTick, class_243 origin,
            float baseYaw, class_1268 hand, boolean sneaking, String selectedTypeId, int availableMask,
            int linkedMask, int linkStage, int visibleMask) {
        this(owner, active, startedTick, origin, baseYaw, hand, sneaking, selectedTypeId,
                availableMask, linkedMask, linkStage, visibleMask, List.of());
    }

    public ShamanCommunionPayload {
        // Because && binds tighter than ||, the type checks apply only to a non-empty
        // selectedTypeId, so an empty string means nothing is selected. A selected type must
        // belong to ALL_TYPES and have its bit set in visibleMask. The available and linked masks
        // must be subsets of visibleMask, which is limited to six bits. linkStage must be 0 to 3.
        // Horizontal coordinates must be below 30,000,000, height below 20,000, and yaw magnitude
        // at most 360,000.
        if (owner == null || startedTick < 0 || origin == null
                || !Double.isFinite(origin.field_1352) || !Double.isFinite(origin.field_1351)
                || !Double.isFinite(origin.field_1350)
                || Math.abs(origin.field_1352) >= 30_000_000
                || Math.abs(origin.field_1350) >= 30_000_000
                || Math.abs(origin.field_1351) >= 20_000
                || !Float.isFinite(baseYaw) || Math.abs(baseYaw) > 360_000f
                || hand == null || selectedTypeId == null
                || !selectedTypeId.isEmpty() && (!ShamanSpiritSnapshot.ALL_TYPES.contains(selectedTypeId)
                || (visibleMask & (1 << ShamanSpiritSnapshot.ALL_TYPES.indexOf(selectedTypeId))) == 0)
                || visibleMask < 0 || (visibleMask & ~0x3F) != 0
                || availableMask < 0 || (availableMask & ~visibleMask) != 0
                || linkedMask < 0 || (linkedMask & ~visibleMask) != 0
                || linkStage < 0 || linkStage > 3) {
            throw new IllegalArgumentException("Invalid communion state");
        }
        if (presentationOrder == null || presentationOrder.size() > ShamanSpiritSnapshot.ALL_TYPES.size()) {
            throw new IllegalArgumentException("Invalid communion order");
        }
        // seen collects one bit per order index so that a duplicate is caught. For example, with
        // visible 0b00101, the order [2, 0] gives seen 0b101 and passes, [2, 2] fails as a
        // duplicate, and [1] fails because place 1 is not visible.
        int seen = 0;
        for (Integer index : presentationOrder) {
            if (index == null || index < 0 || index >= ShamanSpiritSnapshot.ALL_TYPES.size()
                    || (seen & (1 << index)) != 0 || (visibleMask & (1 << index)) == 0) {
                throw new IllegalArgumentException("Invalid communion order");
            }
            seen |= (1 << index);
        }
        // An empty order is accepted and means no order is given. A non-empty order must name
        // every visible place: with visible 0b00101, the order [2] leaves seen at 0b100 and is
        // rejected.
        if (!presentationOrder.isEmpty() && seen != visibleMask) {
            throw new IllegalArgumentException("Incomplete communion order");
        }
        // List.copyOf stores an unmodifiable copy, so later changes to the caller's list cannot
        // alter the record.
        presentationOrder = List.copyOf(presentationOrder);
    }

    public void write(class_2540 buffer) {
        writeFields(buffer, false);
    }

    public void writeExtended(class_2540 buffer) {
        writeFields(buffer, true);
        buffer.writeByte(visibleMask);
    }

    /**
     * Only a full order can be written, so a payload whose order is empty cannot use this format
     * while any place is visible. The layout is the extended bytes, then a count byte, then one
     * byte per index.
     */
    public void writeOrdered(class_2540 buffer) {
        if (presentationOrder.size() != Integer.bitCount(visibleMask)) {
            throw new IllegalArgumentException("Ordered communion requires every visible place");
        }
        writeExtended(buffer);
        buffer.writeByte(presentationOrder.size());
        for (int index : presentationOrder) {
            buffer.writeByte(index);
        }
    }

    private void writeFields(class_2540 buffer, boolean extended) {
        buffer.method_10797(owner);
        buffer.writeBoolean(active);
        buffer.writeLong(startedTick);
        buffer.writeDouble(origin.field_1352);
        buffer.writeDouble(origin.field_1351);
        buffer.writeDouble(origin.field_1350);
        buffer.writeFloat(baseYaw);
        // The hand becomes 0 for field_5808 and 1 for any other value; readFields maps 0 back to
        // field_5808 and 1 to field_5810.
        buffer.writeByte(hand == class_1268.field_5808 ? 0 : 1);
        buffer.writeBoolean(sneaking);
        // A type that is missing from the chosen list, including the empty selection and, in the
        // base format, any type found only in ALL_TYPES, is written as 0xFF and read back as "".
        List<String> types = extended ? ShamanSpiritSnapshot.ALL_TYPES : ShamanSpiritSnapshot.TYPES;
        int selected = types.indexOf(selectedTypeId);
        buffer.writeByte(selected < 0 ? 0xFF : selected);
        // The base format keeps only the low five bits. Its reader assumes visible 0x1F, so the
        // decoded masks still pass the subset checks.
        buffer.writeByte(availableMask & (extended ? 0x3F : 0x1F));
        buffer.writeByte(linkedMask & (extended ? 0x3F : 0x1F));
        buffer.writeByte(linkStage);
    }

    public static ShamanCommunionPayload read(class_2540 buffer) {
        return readFields(buffer, false, false);
    }

    public static ShamanCommunionPayload readExtended(class_2540 buffer) {
        return readFields(buffer, true, false);
    }

    public static ShamanCommunionPayload readOrdered(class_2540 buffer) {
        return readFields(buffer, true, true);
    }

    /**
     * Fields are read in exactly the order writeFields writes them. Most range checks are left to
     * the constructor, which throws IllegalArgumentException for any invalid value.
     */
    private static ShamanCommunionPayload readFields(class_2540 buffer, boolean extended, boolean ordered) {
        UUID owner = buffer.method_10790();
        boolean active = ShamanSpiritSnapshot.readFlag(buffer);
        long started = buffer.readLong();
        class_243 origin = new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        float yaw = buffer.readFloat();
        int hand = buffer.readUnsignedByte();
        if (hand > 1) {
            throw new IllegalArgumentException("Invalid communion hand");
        }
        boolean sneaking = ShamanSpiritSnapshot.readFlag(buffer);
        int selected = buffer.readUnsignedByte();
        int available = buffer.readUnsignedByte();
        int linked = buffer.readUnsignedByte();
        int stage = buffer.readUnsignedByte();
        int visible = extended ? buffer.readUnsignedByte() : 0x1F;
        List<Integer> order = new ArrayList<>();
        if (ordered) {
            int size = buffer.readUnsignedByte();
            // The count is checked before any index is read. For example, visible 0b100101 has
            // three bits set, so the count must be exactly 3.
            if (size > ShamanSpiritSnapshot.ALL_TYPES.size() || size != Integer.bitCount(visible)) {
                throw new IllegalArgumentException("Invalid communion order size");
            }
            for (int index = 0; index < size; index++) {
                order.add((int) buffer.readUnsignedByte());
            }
        }
        ShamanCommunionPayload result = new ShamanCommunionPayload(owner, active, started, origin, yaw,
                hand == 0 ? class_1268.field_5808 : class_1268.field_5810, sneaking,
                selected == 0xFF ? ""
                        : ShamanSpiritSnapshot.index(extended ? ShamanSpiritSnapshot.ALL_TYPES : ShamanSpiritSnapshot.TYPES, selected),
                available, linked, stage, visible, order);
        // Leftover bytes mean the wrong reader was used. For example, extended data passed to
        // read() leaves the visible-mask byte unread and is rejected here.
        if (buffer.isReadable()) {
            throw new IllegalArgumentException("Trailing communion data");
        }
        return result;
    }
}
