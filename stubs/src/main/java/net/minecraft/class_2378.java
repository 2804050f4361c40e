// Stand-in for the game (Yarn: registry.Registry), written from the mod's callers.
package net.minecraft;

/** Values by id; class_2370 is the implementation. */
public interface class_2378<T> extends Iterable<T> {
    class_5321<? extends class_2378<T>> method_30517(); // getKey

    class_2960 method_10221(T value); // getId
    java.util.Optional<class_5321<T>> method_29113(T value); // getKey
    int method_10206(T value); // getRawId
    T method_10200(int rawId); // get
    T method_10223(class_2960 id); // get
    T method_29107(class_5321<T> key); // get
    java.util.Set<class_2960> method_10235(); // getIds
    java.util.Set<java.util.Map.Entry<class_5321<T>, T>> method_29722(); // getEntrySet
    boolean method_10250(class_2960 id); // containsId
    java.util.Optional<class_6880.class_6883<T>> method_40264(class_5321<T> key); // getEntry
    class_6880<T> method_47983(T value); // getEntry
    class_7225.class_7226<T> method_46771(); // getReadOnlyWrapper

    default java.util.Optional<T> method_17966(class_2960 id) { return java.util.Optional.ofNullable(method_10223(id)); } // getOrEmpty
    default java.util.stream.Stream<T> method_10220() { return java.util.stream.StreamSupport.stream(spliterator(), false); } // stream
    default class_6880.class_6883<T> method_40290(class_5321<T> key) { return method_40264(key).orElseThrow(() -> new IllegalStateException("Missing key in " + method_30517() + ": " + key)); } // entryOf

    /** Adds a value under an id to a registry and returns it (as the game's register). */
    @SuppressWarnings("unchecked")
    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) { // register
        return method_39197(registry, class_5321.method_29179((class_5321<? extends class_2378<V>>) registry.method_30517(), id), value);
    }

    static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T value) { // register
        ((class_2370<V>) registry).add(key, value);
        return value;
    }

    static <T> class_6880.class_6883<T> method_47985(class_2378<T> registry, class_2960 id, T value) { // registerReference
        return ((class_2370<T>) registry).add(class_5321.method_29179(registry.method_30517(), id), value);
    }
}
