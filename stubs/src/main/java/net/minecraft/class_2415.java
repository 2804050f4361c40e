// Stand-in for the game (Yarn: util.BlockMirror), written from the mod's callers.
package net.minecraft;

public enum class_2415 {
    field_11302, // NONE
    field_11300, // LEFT_RIGHT (mirrors z)
    field_11301; // FRONT_BACK (mirrors x)

    /** The rotation that this mirror amounts to for a facing in the given direction. */
    public class_2470 method_10345(class_2350 d) { // getRotation
        class_2350.class_2351 axis = d.method_10166();
        boolean flips = this == field_11300 && axis == class_2350.class_2351.field_11051 || this == field_11301 && axis == class_2350.class_2351.field_11048;
        return flips ? class_2470.field_11464 : class_2470.field_11467;
    }

    public class_2350 method_10343(class_2350 d) { // apply
        if (this == field_11301 && d.method_10166() == class_2350.class_2351.field_11048) return d.method_10153();
        if (this == field_11300 && d.method_10166() == class_2350.class_2351.field_11051) return d.method_10153();
        return d;
    }
}
