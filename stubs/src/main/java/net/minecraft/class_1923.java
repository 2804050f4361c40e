// Stand-in for the game (Yarn: util.math.ChunkPos), written from the mod's callers.
package net.minecraft;

public class class_1923 {
    public final int field_9181; // x
    public final int field_9180; // z

    public class_1923(int x, int z) { this.field_9181 = x; this.field_9180 = z; }

    public class_1923(class_2338 pos) { this(pos.method_10263() >> 4, pos.method_10260() >> 4); }

    public class_1923(long packed) { this((int) packed, (int) (packed >>> 32)); }

    public static long method_8331(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; } // toLong

    public long method_8324() { return method_8331(field_9181, field_9180); } // toLong
    public int method_8326() { return field_9181 << 4; } // getStartX
    public int method_8328() { return field_9180 << 4; } // getStartZ

    @Override public boolean equals(Object o) { return o instanceof class_1923 c && c.field_9181 == field_9181 && c.field_9180 == field_9180; }
    @Override public int hashCode() { return 1664525 * field_9181 + 1013904223 ^ 1664525 * (field_9180 ^ -559038737) + 1013904223; }
    @Override public java.lang.String toString() { return "[" + field_9181 + ", " + field_9180 + "]"; }
}
