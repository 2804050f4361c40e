// Stand-in for the game (Yarn: state.State), written from the mod's callers.
package net.minecraft;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** One combination of property values of an owner (a block or fluid); its neighbours by one property are precomputed. */
public abstract class class_2688<O, S> {
    protected final O field_24739; // owner
    private final Map<class_2769<?>, Comparable<?>> entries;
    private Map<class_2769<?>, Map<Comparable<?>, S>> withTable;

    protected class_2688(O owner, Map<class_2769<?>, Comparable<?>> entries) {
        this.field_24739 = owner;
        this.entries = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    public Collection<class_2769<?>> method_28501() { return entries.keySet(); } // getProperties

    public <T extends Comparable<T>> boolean method_28498(class_2769<T> property) { return entries.containsKey(property); } // contains

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) { // get
        Comparable<?> value = entries.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + field_24739);
        return property.method_11902().cast(value);
    }

    public <T extends Comparable<T>> java.util.Optional<T> method_28500(class_2769<T> property) { // getOrEmpty
        Comparable<?> value = entries.get(property);
        return value == null ? java.util.Optional.empty() : java.util.Optional.of(property.method_11902().cast(value));
    }

    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) { // with
        Comparable<?> current = entries.get(property);
        if (current == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + field_24739);
        if (current.equals(value)) {
            @SuppressWarnings("unchecked") S self = (S) this;
            return self;
        }
        S next = withTable.get(property).get(value);
        if (next == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + field_24739 + ", it is not an allowed value");
        return next;
    }

    public Map<class_2769<?>, Comparable<?>> method_11656() { return entries; } // getEntries

    /** Links this state to its neighbours (all states of the owner, by their entries). */
    void createWithTable(Map<Map<class_2769<?>, Comparable<?>>, S> states) {
        // The game throws if this table was already built; here a second call simply rebuilds it.
        Map<class_2769<?>, Map<Comparable<?>, S>> table = new HashMap<>();
        for (class_2769<?> property : entries.keySet()) {
            Map<Comparable<?>, S> row = new HashMap<>();
            for (Comparable<?> value : property.method_11898()) {
                Map<class_2769<?>, Comparable<?>> key = new LinkedHashMap<>(entries);
                key.put(property, value);
                row.put(value, states.get(key));
            }
            table.put(property, row);
        }
        this.withTable = table;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(field_24739));
        if (!entries.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<class_2769<?>, Comparable<?>> e : entries.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(e.getKey().method_11899()).append('=').append(nameOf(e.getKey(), e.getValue()));
            }
            sb.append(']');
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(class_2769<T> property, Comparable<?> value) {
        return property.method_11901((T) value);
    }
}
