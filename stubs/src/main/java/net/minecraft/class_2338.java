// Stand-in for the game (Yarn: util.math.BlockPos), written from the mod's callers.
package net.minecraft;

/** A block position; packs into a long as 26 bits x, 26 bits z, 12 bits y (the game's layout). */
public class class_2338 extends class_2382 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0); // ORIGIN

    public class_2338(int x, int y, int z) { super(x, y, z); }

    public class_2338(class_2382 pos) { this(pos.method_10263(), pos.method_10264(), pos.method_10260()); }

    public static long method_10064(int x, int y, int z) { // asLong
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    public static int method_10061(long packed) { return (int) (packed >> 38); } // unpackLongX
    public static int method_10071(long packed) { return (int) (packed << 52 >> 52); } // unpackLongY
    public static int method_10083(long packed) { return (int) (packed << 26 >> 38); } // unpackLongZ

    public static class_2338 method_10092(long packed) { // fromLong
        return new class_2338(method_10061(packed), method_10071(packed), method_10083(packed));
    }

    public static class_2338 method_49637(double x, double y, double z) { // ofFloored
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static class_2338 method_49638(class_2374 pos) { return method_49637(pos.method_10216(), pos.method_10214(), pos.method_10215()); } // ofFloored

    /** Every position of the box between the two corners, x fastest, then y, then z. */
    public static Iterable<class_2338> method_10097(class_2338 a, class_2338 b) { // iterate
        int minX = Math.min(a.method_10263(), b.method_10263()), minY = Math.min(a.method_10264(), b.method_10264()), minZ = Math.min(a.method_10260(), b.method_10260());
        int maxX = Math.max(a.method_10263(), b.method_10263()), maxY = Math.max(a.method_10264(), b.method_10264()), maxZ = Math.max(a.method_10260(), b.method_10260());
        return () -> new java.util.Iterator<>() {
            private int x = minX, y = minY, z = minZ;
            private boolean done = false;

            @Override public boolean hasNext() { return !done; }

            @Override
            public class_2338 next() {
                if (done) throw new java.util.NoSuchElementException();
                // Each step builds a new position here, whereas the game's iterate reuses and
                // returns one mutable position, so callers of the game's version must copy a
                // position before keeping it past the next step.
                class_2338 pos = new class_2338(x, y, z);
                if (++x > maxX) { x = minX; if (++y > maxY) { y = minY; if (++z > maxZ) done = true; } }
                return pos;
            }
        };
    }

    public long method_10063() { return method_10064(method_10263(), method_10264(), method_10260()); } // asLong
    public class_2338 method_10062() { return this; } // toImmutable
    public class_243 method_46558() { return class_243.method_24953(this); } // toCenterPos

    public class_2338 method_10069(int dx, int dy, int dz) { // add
        return dx == 0 && dy == 0 && dz == 0 ? this : new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
    }

    public class_2338 method_10081(class_2382 o) { return method_10069(o.method_10263(), o.method_10264(), o.method_10260()); } // add
    public class_2338 method_10059(class_2382 o) { return method_10069(-o.method_10263(), -o.method_10264(), -o.method_10260()); } // subtract
    public class_2338 method_10079(class_2350 d, int n) { return method_10069(d.method_10148() * n, d.method_10164() * n, d.method_10165() * n); } // offset
    public class_2338 method_10093(class_2350 d) { return method_10079(d, 1); } // offset
    public class_2338 method_10084() { return method_10069(0, 1, 0); } // up
    public class_2338 method_10086(int n) { return method_10069(0, n, 0); } // up
    public class_2338 method_10074() { return method_10069(0, -1, 0); } // down
    public class_2338 method_10087(int n) { return method_10069(0, -n, 0); } // down
    public class_2338 method_10095() { return method_10069(0, 0, -1); } // north
    public class_2338 method_10072() { return method_10069(0, 0, 1); } // south
    public class_2338 method_10067() { return method_10069(-1, 0, 0); } // west
    public class_2338 method_10078() { return method_10069(1, 0, 0); } // east
    public class_2338 method_33096(int y) { return new class_2338(method_10263(), y, method_10260()); } // withY
}
