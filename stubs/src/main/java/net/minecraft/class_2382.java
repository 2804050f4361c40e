// Stand-in for the game (Yarn: util.math.Vec3i), written from the mod's callers.
package net.minecraft;

/** Three integer coordinates. */
public class class_2382 implements Comparable<class_2382> {
    private int x;
    private int y;
    private int z;

    public class_2382(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int method_10263() { return x; } // getX
    public int method_10264() { return y; } // getY
    public int method_10260() { return z; } // getZ

    protected class_2382 method_20787(int x) { this.x = x; return this; } // setX
    protected class_2382 method_10099(int y) { this.y = y; return this; } // setY
    protected class_2382 method_20788(int z) { this.z = z; return this; } // setZ

    public double method_40081(double x, double y, double z) { // getSquaredDistance
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_10262(class_2382 other) { return method_40081(other.x, other.y, other.z); } // getSquaredDistance
    public double method_19770(class_2374 pos) { return method_10268(pos.method_10216(), pos.method_10214(), pos.method_10215()); } // getSquaredDistance
    public double method_10268(double x, double y, double z) { return method_40081(x - 0.5D, y - 0.5D, z - 0.5D); } // getSquaredDistanceFromCenter
    public int method_19455(class_2382 o) { return Math.abs(o.x - x) + Math.abs(o.y - y) + Math.abs(o.z - z); } // getManhattanDistance
    public java.lang.String method_23854() { return x + ", " + y + ", " + z; } // toShortString

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof class_2382 v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public int compareTo(class_2382 o) {
        if (y != o.y) return Integer.compare(y, o.y);
        if (z != o.z) return Integer.compare(z, o.z);
        return Integer.compare(x, o.x);
    }

    /**
     * The game prints the class name with x=, y=, z= fields instead of this bracketed triple.
     */
    @Override
    public java.lang.String toString() { return "[" + x + ", " + y + ", " + z + "]"; }
}
