// Stand-in for the game (Yarn: entity.data.TrackedData), written from the mod's callers.
package net.minecraft;

/** A key in an entity's data tracker: an id and a handler. */
public class class_2940<T> {
    private final int id;
    private final class_2941<T> dataType;

    public class_2940(int id, class_2941<T> dataType) {
        this.id = id;
        this.dataType = dataType;
    }

    public int method_12713() { return id; } // getId

    public class_2941<T> method_12712() { return dataType; } // getType

    @Override public boolean equals(Object o) { return o instanceof class_2940<?> other && other.id == id; }

    @Override public int hashCode() { return id; }

    @Override public String toString() { return "<entity data: " + id + ">"; }
}
