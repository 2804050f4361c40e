// Stand-in for the game (Yarn: entity.data.TrackedDataHandler), written from the mod's callers.
package net.minecraft;

/** How a tracked value is synced; the stand-in only needs its identity. */
public interface class_2941<T> {
    /** Makes a tracked-data key for this handler. */
    default class_2940<T> method_12717(int id) { return new class_2940<>(id, this); } // create

    /** A copy of the value (values here are treated as immutable). */
    default T method_12714(T value) { return value; } // copy
}
