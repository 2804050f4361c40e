// Stand-in for the game (Yarn: entity.attribute.EntityAttributeInstance), written from the mod's callers.
package net.minecraft;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/** An attribute's base value and modifiers; its value is computed as the game does (add, then multiply base, then total). */
public class class_1324 {
    private final class_1320 type;
    private final Map<class_1322.class_1323, Set<class_1322>> operationToModifiers = new EnumMap<>(class_1322.class_1323.class);
    private final Map<UUID, class_1322> idToModifiers = new HashMap<>();
    private final Set<class_1322> persistentModifiers = new HashSet<>();
    private final Consumer<class_1324> updateCallback;
    private double baseValue;

    public class_1324(class_1320 type, Consumer<class_1324> updateCallback) {
        this.type = type;
        this.updateCallback = updateCallback;
        this.baseValue = type.method_6169();
        for (class_1322.class_1323 op : class_1322.class_1323.values()) operationToModifiers.put(op, new HashSet<>());
    }

    public class_1320 method_6198() { return type; } // getAttribute

    public double method_6201() { return baseValue; } // getBaseValue

    public void method_6192(double baseValue) { // setBaseValue
        if (baseValue == this.baseValue) return;
        this.baseValue = baseValue;
        updateCallback.accept(this);
    }

    public Set<class_1322> method_6193(class_1322.class_1323 operation) { return operationToModifiers.get(operation); } // getModifiers

    public Set<class_1322> method_6195() { return Set.copyOf(idToModifiers.values()); } // getModifiers

    public class_1322 method_6199(UUID uuid) { return idToModifiers.get(uuid); } // getModifier

    public boolean method_6196(class_1322 modifier) { return idToModifiers.get(modifier.method_6189()) != null; } // hasModifier

    private void addModifier(class_1322 modifier) {
        if (idToModifiers.putIfAbsent(modifier.method_6189(), modifier) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        operationToModifiers.get(modifier.method_6182()).add(modifier);
        updateCallback.accept(this);
    }

    public void method_26835(class_1322 modifier) { addModifier(modifier); } // addTemporaryModifier

    public void method_26837(class_1322 modifier) { addModifier(modifier); persistentModifiers.add(modifier); } // addPersistentModifier

    public void method_6202(class_1322 modifier) { // removeModifier
        operationToModifiers.get(modifier.method_6182()).remove(modifier);
        idToModifiers.remove(modifier.method_6189());
        persistentModifiers.remove(modifier);
        updateCallback.accept(this);
    }

    public void method_6200(UUID uuid) { class_1322 m = method_6199(uuid); if (m != null) method_6202(m); } // removeModifier

    public void method_6203() { for (class_1322 m : method_6195()) method_6202(m); } // clearModifiers

    /**
     * The value is computed afresh on every call here, whereas the game caches it and recomputes
     * only after a change marks it stale; the result is the same.
     */
    public double method_6194() { // getValue
        double base = baseValue;
        for (class_1322 m : method_6193(class_1322.class_1323.field_6328)) base += m.method_6186();
        double result = base;
        for (class_1322 m : method_6193(class_1322.class_1323.field_6330)) result += base * m.method_6186();
        for (class_1322 m : method_6193(class_1322.class_1323.field_6331)) result *= 1.0D + m.method_6186();
        return type.method_6165(result);
    }
}
