/*
 * Carries a capped batch of rift snapshots for one dimension. The compact constructors of the
 * payload and of Rift hold all validation, so a payload built locally and one decoded by read must
 * pass the same limits. Those limits cover count, duplicate ids, spell name, coordinates, radius,
 * age and lifetime. write emits the dimension, the count, then each rift's fields in a fixed
 * order, and read consumes exactly that order. read checks the total size before parsing and
 * rejects leftover bytes after it. inRange reuses the same coordinate checks to filter rifts by
 * viewer distance.
 */
package fr.renrenix.rp.network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/** Snapshot borné des failles comprises dans la vue lointaine. */
public record DistantRiftPayload(class_2960 dimension, List<Rift> rifts) {
    /**
     * Enforced both in the constructor and in read before any rift is allocated.
     */
    public static final int MAX_RIFTS = 16;
    public static final int LEASE_TICKS = 30;
    public static final int REFRESH_TICKS = 10;
    /**
     * Checked in read against the whole readable size before anything is decoded.
     */
    public static final int MAX_WIRE_BYTES = 4096;
    public static final int MAX_DIMENSION_LENGTH = 128;
    /**
     * Used only squared: 512 × 512 = 262,144 in inRange.
     */
    public static final double VIEW_DISTANCE = 512.0;

    public DistantRiftPayload {
        // A null dimension or list, a dimension string over 128 characters, more than 16 rifts, or
        // any null element all throw.
        if (dimension == null || dimension.toString().length() > MAX_DIMENSION_LENGTH
                || rifts == null || rifts.size() > MAX_RIFTS || rifts.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Invalid celestial rift batch");
        }
        // The list is copied before the duplicate scan, so the checked list is the one the record
        // keeps, whatever the caller later does to its own list.
        rifts = List.copyOf(rifts);
        var identifiers = new HashSet<UUID>();
        // Two rifts with the same UUID throw even if every other field differs.
        for (Rift rift : rifts) if (!identifiers.add(rift.id())) {
            throw new IllegalArgumentException("Duplicate celestial rift");
        }
    }

    public record Rift(
            UUID id,
            String spell,
            class_243 origin,
            class_243 end,
            float radius,
            int age,
            int lifetime
    ) {
        /**
         * Ages run from 0 to lifetime minus one, so lifetime 2 allows ages 0 and 1. Radius must be
         * finite, above 0 and at most 24. The constant 9216.192001 is 96.001 squared.
         */
        public Rift {
            // end est borné par sa propre longueur (un peu plus de 96 blocs)
            if (id == null || !allowed(spell) || !position(origin) || !position(end)
                    || end.method_1027() > 9216.192001000001
                    || !Float.isFinite(radius) || radius <= 0f || radius > 24f
                    || lifetime < 2 || lifetime > 600 || age < 0 || age >= lifetime) {
                throw new IllegalArgumentException("Invalid celestial rift snapshot");
            }
        }

        public String shape() {
            // Only two spells pass allowed, so every spell other than the temporal one here is the
            // reality spell.
            return "ether_faille_temporelle".equals(spell) ? "temporal_rift" : "reality_rift";
        }
    }

    public static boolean allowed(String spell) {
        return "ether_faille_temporelle".equals(spell) || "ether_faille_realite".equals(spell);
    }

    /**
     * A viewer exactly 512 blocks away still counts, because the comparison is "less than or
     * equal". An out-of-bounds viewer or origin is never in range.
     */
    public static boolean inRange(class_243 viewer, class_243 origin) {
        return position(viewer) && position(origin) && viewer.method_1025(origin) <= VIEW_DISTANCE * VIEW_DISTANCE;
    }

    /**
     * field_1352 and field_1350 must stay under 30,000_000 in magnitude, field_1351 under 20,000,
     * and all three must be finite.
     */
    private static boolean position(class_243 position) {
        return position != null && Double.isFinite(position.field_1352) && Double.isFinite(position.field_1351)
                && Double.isFinite(position.field_1350) && Math.abs(position.field_1352) < 30_000_000
                && Math.abs(position.field_1350) < 30_000_000 && Math.abs(position.field_1351) < 20_000;
    }

    public void write(class_2540 out) {
        out.method_10788(dimension.toString(), MAX_DIMENSION_LENGTH);
        out.method_10804(rifts.size());
        for (Rift rift : rifts) {
            out.method_10797(rift.id());
            out.method_10788(rift.spell(), 64);
            out.writeDouble(rift.origin().field_1352);
            out.writeDouble(rift.origin().field_1351);
            out.writeDouble(rift.origin().field_1350);
            // end goes out as three floats while origin keeps doubles, so a decoded end can differ
            // slightly from the value that was written.
            out.writeFloat((float) rift.end().field_1352);
            out.writeFloat((float) rift.end().field_1351);
            out.writeFloat((float) rift.end().field_1350);
            out.writeFloat(rift.radius());
            out.method_10804(rift.age());
            out.method_10804(rift.lifetime());
        }
    }

    public static DistantRiftPayload read(class_2540 in) {
        if (in.readableBytes() > MAX_WIRE_BYTES) {
            throw new IllegalArgumentException("Celestial rift payload too large");
        }
        var dimension = new class_2960(in.method_10800(MAX_DIMENSION_LENGTH));
        int count = in.method_10816();
        // A varint can decode as negative, so both ends of the range are checked.
        if (count < 0 || count > MAX_RIFTS) {
            throw new IllegalArgumentException("Too many celestial rifts");
        }
        var rifts = new ArrayList<Rift>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates constructor arguments left to right, which keeps the reads in the
            // same order as write. Each Rift is validated as soon as it is decoded.
            rifts.add(new Rift(in.method_10790(), in.method_10800(64), new class_243(in.readDouble(), in.readDouble(), in.readDouble()),
                    new class_243(in.readFloat(), in.readFloat(), in.readFloat()), in.readFloat(), in.method_10816(), in.method_10816()));
        }
        // Leftover bytes mean the layout did not match, so the whole batch is rejected.
        if (in.isReadable()) {
            throw new IllegalArgumentException("Trailing celestial rift data");
        }
        // The outer constructor then applies the dimension length and duplicate-id checks.
        return new DistantRiftPayload(dimension, rifts);
    }
}
