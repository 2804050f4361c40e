/*
 * Maps between the two block positions of a two-seat bench and the point where a rider sits.
 * canonicalPosition reduces either half to the seat-0 block, and blockPositionForSeat steps back
 * out from that block to a seat's block. seatPosition then lifts the result to the seat surface
 * and nudges it along facing.
 */
package fr.renrenix.rp.blocks;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2742;

final class BenchGeometry {
    /**
     * 9.4/16 = 0.5875 of a block above the seat block's base.
     */
    private static final double SEAT_SURFACE_HEIGHT = 9.4D / 16.0D;
    private static final double SEAT_FORWARD_OFFSET = 1.0D / 16.0D;

    private BenchGeometry() {
    }

    static class_2350 secondaryDirection(class_2350 facing) {
        return facing.method_10160();
    }

    /**
     * Returns only 0 or 1, so its result always passes requireSeatIndex.
     */
    static int seatIndex(class_2742 part) {
        return part == class_2742.field_12557 ? 0 : 1;
    }

    /**
     * For the other part, stepping against secondaryDirection undoes the step that
     * blockPositionForSeat takes for seat 1, so both halves yield the same canonical block.
     */
    static class_2338 canonicalPosition(class_2338 position, class_2350 facing, class_2742 part) {
        return part == class_2742.field_12557
                ? position.method_10062()
                : position.method_10093(secondaryDirection(facing).method_10153()).method_10062();
    }

    static class_2338 blockPositionForSeat(class_2338 canonicalPos, class_2350 facing, int seatIndex) {
        requireSeatIndex(seatIndex);
        return seatIndex == 0
                ? canonicalPos.method_10062()
                : canonicalPos.method_10093(secondaryDirection(facing)).method_10062();
    }

    static class_243 seatPosition(class_2338 canonicalPos, class_2350 facing, int seatIndex) {
        class_2338 seatBlock = blockPositionForSeat(canonicalPos, facing, seatIndex);
        // Example: a facing with x step 1 and z step 0 adds (0.0625, 0.5875, 0) to the seat
        // block's coordinates.
        return class_243.method_24955(seatBlock).method_1031(
                facing.method_10148() * SEAT_FORWARD_OFFSET,
                SEAT_SURFACE_HEIGHT,
                facing.method_10165() * SEAT_FORWARD_OFFSET
        );
    }

    private static void requireSeatIndex(int seatIndex) {
        if (seatIndex < 0 || seatIndex >= 2) {
            throw new IllegalArgumentException("Invalid bench seat index: " + seatIndex);
        }
    }
}
