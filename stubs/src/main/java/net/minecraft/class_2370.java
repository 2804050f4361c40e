// Stand-in for the game (Yarn: registry.SimpleRegistry), written from the mod's callers.
package net.minecraft;

/** A registry kept in plain maps, in registration order (raw ids are that order). */
public class class_2370<T> implements class_2378<T>, class_7225.class_7226<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final java.util.List<class_6880.class_6883<T>> rawIdToEntry = new java.util.ArrayList<>();
    private final java.util.Map<T, Integer> entryToRawId = new java.util.IdentityHashMap<>();
    private final java.util.Map<class_2960, class_6880.class_6883<T>> idToEntry = new java.util.LinkedHashMap<>();
    private final java.util.Map<class_5321<T>, class_6880.class_6883<T>> keyToEntry = new java.util.LinkedHashMap<>();
    private final java.util.Map<T, class_6880.class_6883<T>> valueToEntry = new java.util.IdentityHashMap<>();

    public class_2370(class_5321<? extends class_2378<T>> key) { this.key = key; }

    /** Adds (or replaces) the value under the key; the game's MutableRegistry.add. */
    public class_6880.class_6883<T> add(class_5321<T> key, T value) {
        java.util.Objects.requireNonNull(value, "value");
        // A key already present has its entry replaced in place, keeping its raw id, and nothing
        // stops a duplicate value or a later addition; the game's registry throws on a duplicate
        // key or value and on any addition once frozen.
        class_6880.class_6883<T> old = keyToEntry.get(key);
        if (old != null) {
            int raw = rawIdToEntry.indexOf(old);
            valueToEntry.remove(old.comp_349());
            entryToRawId.remove(old.comp_349());
            class_6880.class_6883<T> entry = new class_6880.class_6883<>(key, value);
            rawIdToEntry.set(raw, entry);
            entryToRawId.put(value, raw);
            idToEntry.put(key.method_29177(), entry);
            keyToEntry.put(key, entry);
            valueToEntry.put(value, entry);
            return entry;
        }
        class_6880.class_6883<T> entry = new class_6880.class_6883<>(key, value);
        entryToRawId.put(value, rawIdToEntry.size());
        rawIdToEntry.add(entry);
        idToEntry.put(key.method_29177(), entry);
        keyToEntry.put(key, entry);
        valueToEntry.put(value, entry);
        return entry;
    }

    @Override public class_5321<? extends class_2378<T>> method_30517() { return key; }
    @Override public class_5321<? extends class_2378<? extends T>> method_46765() { return key; }

    @Override
    public class_2960 method_10221(T value) {
        class_6880.class_6883<T> e = valueToEntry.get(value);
        return e == null ? null : e.method_40237().method_29177();
    }

    @Override
    public java.util.Optional<class_5321<T>> method_29113(T value) {
        return java.util.Optional.ofNullable(valueToEntry.get(value)).map(class_6880.class_6883::method_40237);
    }

    @Override public int method_10206(T value) { Integer raw = entryToRawId.get(value); return raw == null ? -1 : raw; }
    @Override public T method_10200(int rawId) { return rawId >= 0 && rawId < rawIdToEntry.size() ? rawIdToEntry.get(rawId).comp_349() : null; }

    @Override
    public T method_10223(class_2960 id) {
        class_6880.class_6883<T> e = id == null ? null : idToEntry.get(id);
        return e == null ? null : e.comp_349();
    }

    @Override
    public T method_29107(class_5321<T> key) {
        class_6880.class_6883<T> e = key == null ? null : keyToEntry.get(key);
        return e == null ? null : e.comp_349();
    }

    @Override public java.util.Set<class_2960> method_10235() { return java.util.Collections.unmodifiableSet(idToEntry.keySet()); }

    @Override
    public java.util.Set<java.util.Map.Entry<class_5321<T>, T>> method_29722() {
        java.util.Set<java.util.Map.Entry<class_5321<T>, T>> out = new java.util.LinkedHashSet<>();
        keyToEntry.forEach((k, e) -> out.add(java.util.Map.entry(k, e.comp_349())));
        return out;
    }

    @Override public boolean method_10250(class_2960 id) { return idToEntry.containsKey(id); }
    @Override public java.util.Optional<class_6880.class_6883<T>> method_40264(class_5321<T> key) { return java.util.Optional.ofNullable(keyToEntry.get(key)); }
    @Override public java.util.Optional<class_6880.class_6883<T>> method_46746(class_5321<T> key) { return method_40264(key); }

    @Override
    public class_6880<T> method_47983(T value) {
        class_6880.class_6883<T> e = valueToEntry.get(value);
        return e != null ? e : class_6880.method_40223(value);
    }

    /** The registered entry of a value, if it is registered. */
    public class_6880.class_6883<T> referenceOf(T value) { return valueToEntry.get(value); }

    @Override public class_7225.class_7226<T> method_46771() { return this; }
    @Override public java.util.stream.Stream<class_6880.class_6883<T>> method_42017() { return rawIdToEntry.stream(); }

    @Override
    public java.util.Iterator<T> iterator() { return rawIdToEntry.stream().map(class_6880.class_6883::comp_349).iterator(); }

    @Override public java.lang.String toString() { return "Registry[" + key.method_29177() + "]"; }
}
