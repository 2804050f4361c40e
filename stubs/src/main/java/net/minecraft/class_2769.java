// Stand-in for the game (Yarn: state.property.Property), written from the mod's callers.
package net.minecraft;

import java.util.Collection;
import java.util.Optional;

/** A named block-state property with a finite set of values. */
public abstract class class_2769<T extends Comparable<T>> {
    private final Class<T> type;
    private final String name;

    protected class_2769(String name, Class<T> type) {
        this.type = type;
        this.name = name;
    }

    public String method_11899() { return name; } // getName

    public Class<T> method_11902() { return type; } // getType

    public abstract Collection<T> method_11898(); // getValues

    public abstract String method_11901(T value); // name

    public abstract Optional<T> method_11900(String name); // parse

    @Override public String toString() { return getClass().getSimpleName() + "{name=" + name + ", clazz=" + type + ", values=" + method_11898() + "}"; }
}
