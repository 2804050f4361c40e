// Stand-in for the game (Yarn: world.PersistentStateManager), written from the mod's callers.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/** A world's saved states by id, each in <data folder>/<id>.dat. */
public class class_26 {
    private final Map<String, class_18> loadedStates = new LinkedHashMap<>();
    private final File directory;

    public class_26(File directory) { this.directory = directory; }

    private File method_17922(String id) { return new File(directory, id + ".dat"); } // getFile

    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(Function<class_2487, T> readFunction, Supplier<T> supplier, String id) { // getOrCreate
        T state = (T) loadedStates.get(id);
        if (state == null) {
            state = method_20786(readFunction, id);
            if (state == null) {
                state = supplier.get();
                loadedStates.put(id, state);
            }
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_20786(Function<class_2487, T> readFunction, String id) { // get
        class_18 state = loadedStates.get(id);
        if (state == null && !loadedStates.containsKey(id)) {
            File file = method_17922(id);
            // This stub caches nothing for a missing file, and a read error throws; the game
            // caches the absent state as null, and on a read error it only logs and returns null.
            if (file.exists()) {
                try {
                    class_2487 root = class_2507.method_10633(file);
                    state = readFunction.apply(root.method_10562("data"));
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException("Error loading saved data: " + id, e);
                }
                loadedStates.put(id, state);
            }
        }
        return (T) state;
    }

    public void method_123(String id, class_18 state) { loadedStates.put(id, state); } // set

    /** Saves every dirty state. */
    public void method_125() { // save
        for (Map.Entry<String, class_18> e : loadedStates.entrySet()) {
            if (e.getValue() != null) e.getValue().method_17919(method_17922(e.getKey()));
        }
    }
}
