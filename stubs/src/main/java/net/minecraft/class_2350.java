// Stand-in for the game (Yarn: util.math.Direction), written from the mod's callers.
package net.minecraft;

public enum class_2350 implements class_3542 {
    field_11033("down", 0, -1, 0), // DOWN
    field_11036("up", 0, 1, 0), // UP
    field_11043("north", 0, 0, -1), // NORTH
    field_11035("south", 0, 0, 1), // SOUTH
    field_11039("west", -1, 0, 0), // WEST
    field_11034("east", 1, 0, 0); // EAST

    private final java.lang.String name;
    private final int dx, dy, dz;

    class_2350(java.lang.String name, int dx, int dy, int dz) {
        this.name = name;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    /** Horizontal directions in the game's rotation order (south = 0 degrees). */
    private static final class_2350[] HORIZONTAL = {field_11035, field_11039, field_11043, field_11034};

    public static class_2350 method_10168(java.lang.String name) { // byName
        for (class_2350 d : values()) if (d.name.equals(name)) return d;
        return null;
    }

    public static class_2350 method_10150(double rotation) { // fromRotation
        return HORIZONTAL[(int) Math.floor(rotation / 90.0D + 0.5D) & 3];
    }

    /** The direction closest to the vector. */
    public static class_2350 method_10142(double x, double y, double z) { // getFacing
        class_2350 best = field_11043;
        // Starting below every dot product makes a zero vector give down (the first constant)
        // here, whereas the game starts at Float.MIN_VALUE with north, so a zero vector gives
        // north there.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (class_2350 d : values()) {
            double dot = x * d.dx + y * d.dy + z * d.dz;
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    public static class_2350 method_10147(float x, float y, float z) { return method_10142(x, y, z); } // getFacing

    public int method_10148() { return dx; } // getOffsetX
    public int method_10164() { return dy; } // getOffsetY
    public int method_10165() { return dz; } // getOffsetZ
    public java.lang.String method_10151() { return name; } // getName
    @Override public java.lang.String method_15434() { return name; } // asString

    public float method_10144() { // asRotation
        // Up and down give 0 here, whereas the game computes (horizontal id & 3) * 90 and the
        // vertical directions' horizontal id of -1 makes both give 270.
        return switch (this) { case field_11035 -> 0.0F; case field_11039 -> 90.0F; case field_11043 -> 180.0F; case field_11034 -> 270.0F; default -> 0.0F; };
    }

    public class_2350 method_10153() { // getOpposite
        return switch (this) {
            case field_11033 -> field_11036; case field_11036 -> field_11033; case field_11043 -> field_11035;
            case field_11035 -> field_11043; case field_11039 -> field_11034; case field_11034 -> field_11039;
        };
    }

    public class_2350 method_10170() { // rotateYClockwise
        return switch (this) {
            case field_11043 -> field_11034; case field_11034 -> field_11035; case field_11035 -> field_11039; case field_11039 -> field_11043;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public class_2350 method_10160() { // rotateYCounterclockwise
        return switch (this) {
            case field_11043 -> field_11039; case field_11039 -> field_11035; case field_11035 -> field_11034; case field_11034 -> field_11043;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    public class_2351 method_10166() { return dx != 0 ? class_2351.field_11048 : dy != 0 ? class_2351.field_11052 : class_2351.field_11051; } // getAxis

    @Override public java.lang.String toString() { return name; }

    // util.math.Direction$Axis
    public enum class_2351 implements class_3542 {
        field_11048("x"), // X
        field_11052("y"), // Y
        field_11051("z"); // Z

        private final java.lang.String name;

        class_2351(java.lang.String name) { this.name = name; }

        public boolean method_10178() { return this == field_11052; } // isVertical
        public boolean method_10179() { return this != field_11052; } // isHorizontal
        @Override public java.lang.String method_15434() { return name; } // asString
    }

    // util.math.Direction$Type
    public enum class_2353 implements Iterable<class_2350>, java.util.function.Predicate<class_2350> {
        field_11062(field_11043, field_11034, field_11035, field_11039), // HORIZONTAL
        field_11064(field_11036, field_11033); // VERTICAL

        private final java.util.List<class_2350> directions;

        class_2353(class_2350... directions) { this.directions = java.util.List.of(directions); }

        @Override public java.util.Iterator<class_2350> iterator() { return directions.iterator(); }
        @Override public boolean test(class_2350 d) { return d != null && directions.contains(d); }
    }
}
