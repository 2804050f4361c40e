// Stand-in for the game (Yarn: state.StateManager), written from the mod's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Every state of an owner: one per combination of its properties' values. */
public class class_2689<O, S extends class_2688<O, S>> {
    private final O owner;
    private final Map<String, class_2769<?>> properties;
    private final List<S> states;

    protected class_2689(Function<O, S> defaultStateGetter, O owner, class_2689.class_2691<O, S> factory, Map<String, class_2769<?>> propertiesMap) {
        this.owner = owner;
        // The game keeps properties sorted by name, so state order and the default state follow
        // name order; here they follow the order the properties were added.
        this.properties = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(propertiesMap));
        List<Map<class_2769<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (class_2769<?> property : properties.values()) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.method_11898()) {
                    Map<class_2769<?>, Comparable<?>> m = new LinkedHashMap<>(combo);
                    m.put(property, value);
                    next.add(m);
                }
            }
            combos = next;
        }
        Map<Map<class_2769<?>, Comparable<?>>, S> byEntries = new LinkedHashMap<>();
        List<S> list = new ArrayList<>();
        for (Map<class_2769<?>, Comparable<?>> combo : combos) {
            S state = factory.create(owner, combo);
            byEntries.put(combo, state);
            list.add(state);
        }
        for (S state : list) state.createWithTable(byEntries);
        this.states = java.util.Collections.unmodifiableList(list);
    }

    public List<S> method_11662() { return states; } // getStates

    public S method_11664() { return states.get(0); } // getDefaultState

    public O method_11660() { return owner; } // getOwner

    public Collection<class_2769<?>> method_11659() { return properties.values(); } // getProperties

    public class_2769<?> method_11663(String name) { return properties.get(name); } // getProperty

    // state.StateManager$Factory
    public interface class_2691<O, S> {
        S create(O owner, Map<class_2769<?>, Comparable<?>> entries);
    }

    // state.StateManager$Builder
    public static class class_2690<O, S extends class_2688<O, S>> {
        private final O owner;
        private final Map<String, class_2769<?>> namedProperties = new LinkedHashMap<>();

        public class_2690(O owner) { this.owner = owner; }

        public class_2689.class_2690<O, S> method_11667(class_2769<?>... properties) { // add
            for (class_2769<?> property : properties) {
                // Beyond duplicates, the game's builder also rejects names outside lowercase
                // letters, digits and underscores, and properties with fewer than two values; this
                // one does not.
                if (namedProperties.containsKey(property.method_11899())) throw new IllegalArgumentException(owner + " has duplicate property " + property.method_11899());
                namedProperties.put(property.method_11899(), property);
            }
            return this;
        }

        public class_2689<O, S> method_11668(Function<O, S> defaultStateGetter, class_2689.class_2691<O, S> factory) { // build
            return new class_2689<>(defaultStateGetter, owner, factory, namedProperties);
        }
    }
}
