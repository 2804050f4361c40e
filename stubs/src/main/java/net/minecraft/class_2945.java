// Stand-in for the game (Yarn: entity.data.DataTracker), written from the mod's callers.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** An entity's synced values, by key. Keys are numbered per entity class, after those of its superclasses. */
public class class_2945 {
    private static final Map<Class<?>, Integer> NEXT_IDS = new HashMap<>();
    private final class_1297 trackedEntity;
    private final Map<Integer, Object> entries = new HashMap<>();

    public class_2945(class_1297 trackedEntity) {
        this.trackedEntity = trackedEntity;
    }

    public static <T> class_2940<T> method_12791(Class<? extends class_1297> entityClass, class_2941<T> dataHandler) { // registerData
        synchronized (NEXT_IDS) {
            int id;
            if (NEXT_IDS.containsKey(entityClass)) {
                id = NEXT_IDS.get(entityClass) + 1;
            } else {
                int parent = 0;
                for (Class<?> c = entityClass.getSuperclass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    if (NEXT_IDS.containsKey(c)) { parent = NEXT_IDS.get(c) + 1; break; }
                }
                id = parent;
            }
            // Unlike the game, no check on the size of the id; the game throws once an id passes
            // 254.
            NEXT_IDS.put(entityClass, id);
            return dataHandler.method_12717(id);
        }
    }

    public <T> void method_12784(class_2940<T> key, T value) { // startTracking
        if (entries.containsKey(key.method_12713())) {
            throw new IllegalArgumentException("Duplicate id value for " + key.method_12713() + "!");
        }
        entries.put(key.method_12713(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> key) { // get
        if (!entries.containsKey(key.method_12713())) {
            throw new IllegalArgumentException("Could not find data value for " + key.method_12713() + " in " + trackedEntity);
        }
        return (T) entries.get(key.method_12713());
    }

    public <T> void method_12778(class_2940<T> key, T value) { // set
        Object old = method_12789(key);
        if (!java.util.Objects.equals(old, value)) {
            entries.put(key.method_12713(), value);
            // Only the entity's callback runs here; the game also marks the entry and the tracker
            // dirty so the change is synced.
            trackedEntity.method_5674(key);
        }
    }
}
