// Stand-in for the game (Yarn: registry.entry.RegistryEntry), written from the mod's callers.
package net.minecraft;

/** A value, with its registry key and tags when it is a registered one (a Reference). */
public interface class_6880<T> {
    T comp_349(); // value

    java.util.Optional<class_5321<T>> method_40230(); // getKey

    boolean method_40220(class_6862<T> tag); // isIn

    default boolean method_40225(class_5321<T> key) { return method_40230().map(k -> k == key).orElse(false); } // matchesKey
    default boolean method_40226(class_2960 id) { return method_40230().map(k -> k.method_29177().equals(id)).orElse(false); } // matchesId
    default boolean method_40224(java.util.function.Predicate<class_5321<T>> p) { return method_40230().map(p::test).orElse(false); } // matches
    default java.util.stream.Stream<class_6862<T>> method_40228() { return java.util.stream.Stream.empty(); } // streamTags

    /** A value that belongs to no registry. */
    static <T> class_6880<T> method_40223(T value) { return new Direct<>(value); } // of

    record Direct<T>(T comp_349) implements class_6880<T> {
        @Override public java.util.Optional<class_5321<T>> method_40230() { return java.util.Optional.empty(); }
        @Override public boolean method_40220(class_6862<T> tag) { return false; }
    }

    // registry.entry.RegistryEntry$Reference
    class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private T value;
        private final java.util.Set<class_6862<T>> tags = new java.util.HashSet<>();

        public class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override public T comp_349() { return value; }
        @Override public java.util.Optional<class_5321<T>> method_40230() { return java.util.Optional.ofNullable(key); }
        @Override public boolean method_40220(class_6862<T> tag) { return tags.contains(tag); }
        @Override public java.util.stream.Stream<class_6862<T>> method_40228() { return tags.stream(); }

        public class_5321<T> method_40237() { return key; } // registryKey

        /** Puts this entry into a tag (the server puts entity types into the tags of the data; others: whoever sets them up). */
        public void addTag(class_6862<T> tag) { tags.add(tag); }

        @Override public java.lang.String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
