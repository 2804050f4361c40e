// Stand-in for the game (Yarn: entity.ai.brain.Brain), written from the mod's callers.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** An entity's memories by kind. */
public class class_4095<E extends class_1309> {
    private final Map<class_4140<?>, Object> memories = new HashMap<>();

    public <U> Optional<U> method_18904(class_4140<U> type) { // getOptionalRegisteredMemory
        @SuppressWarnings("unchecked") U value = (U) memories.get(type);
        return Optional.ofNullable(value);
    }

    public <U> Optional<U> method_46873(class_4140<U> type) { return method_18904(type); } // getOptionalMemory

    public <U> void method_18878(class_4140<U> type, U value) { if (value == null) memories.remove(type); else memories.put(type, value); } // remember

    public <U> void method_18875(class_4140<U> type) { memories.remove(type); } // forget

    public <U> boolean method_18896(class_4140<U> type) { return memories.containsKey(type); } // hasMemoryModule
}
