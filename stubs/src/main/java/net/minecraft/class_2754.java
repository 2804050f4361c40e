// Stand-in for the game (Yarn: state.property.EnumProperty), written from the mod's callers.
package net.minecraft;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/** A property over some values of an enum, named by their asString. */
public class class_2754<T extends Enum<T> & class_3542> extends class_2769<T> {
    private final List<T> values;
    private final Map<String, T> byName = new HashMap<>();

    protected class_2754(String name, Class<T> type, Collection<T> values) {
        super(name, type);
        this.values = List.copyOf(values);
        // The game rejects an empty value list and two values with one name; here both pass, and a
        // later name replaces an earlier one.
        for (T value : values) byName.put(value.method_15434(), value);
    }

    public static <T extends Enum<T> & class_3542> class_2754<T> method_11850(String name, Class<T> type) { // of
        return method_11849(name, type, v -> true);
    }

    public static <T extends Enum<T> & class_3542> class_2754<T> method_11849(String name, Class<T> type, Predicate<T> filter) { // of
        return new class_2754<>(name, type, Arrays.stream(type.getEnumConstants()).filter(filter).toList());
    }

    @SafeVarargs
    static <T extends Enum<T> & class_3542> class_2754<T> ofValues(String name, Class<T> type, T... values) {
        return new class_2754<>(name, type, List.of(values));
    }

    @Override public Collection<T> method_11898() { return values; }

    @Override public String method_11901(T value) { return value.method_15434(); }

    @Override public Optional<T> method_11900(String name) { return Optional.ofNullable(byName.get(name)); }
}
