// Stand-in for the game (Yarn: util.BlockRotation), written from the mod's callers.
package net.minecraft;

public enum class_2470 {
    field_11467, // NONE
    field_11463, // CLOCKWISE_90
    field_11464, // CLOCKWISE_180
    field_11465; // COUNTERCLOCKWISE_90

    public class_2350 method_10503(class_2350 d) { // rotate
        if (d.method_10166() == class_2350.class_2351.field_11052) return d;
        return switch (this) {
            case field_11463 -> d.method_10170();
            case field_11464 -> d.method_10153();
            case field_11465 -> d.method_10160();
            default -> d;
        };
    }

    public class_2470 method_10501(class_2470 other) { return values()[(ordinal() + other.ordinal()) & 3]; } // rotate
}
