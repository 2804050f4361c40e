// Stand-in for the game (Yarn: registry.RegistryKey), written from the mod's callers.
package net.minecraft;

/** A value's id in one registry: the registry's id and the value's id. Interned, so == works as in the game. */
public final class class_5321<T> {
    private static final java.util.concurrent.ConcurrentMap<java.util.List<class_2960>, class_5321<?>> INSTANCES = new java.util.concurrent.ConcurrentHashMap<>();
    private static final class_2960 ROOT = new class_2960("minecraft", "root");
    private final class_2960 registry;
    private final class_2960 value;

    private class_5321(class_2960 registry, class_2960 value) {
        this.registry = registry;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    private static <T> class_5321<T> intern(class_2960 registry, class_2960 value) {
        return (class_5321<T>) INSTANCES.computeIfAbsent(java.util.List.of(registry, value), k -> new class_5321<>(registry, value));
    }

    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 value) { return intern(registry.value, value); } // of
    public static <T> class_5321<class_2378<T>> method_29180(class_2960 registry) { return intern(ROOT, registry); } // ofRegistry

    public class_2960 method_29177() { return value; } // getValue
    public class_2960 method_41185() { return registry; } // getRegistry
    public boolean method_31163(class_5321<? extends class_2378<?>> registry) { return this.registry.equals(registry.method_29177()); } // isOf

    @Override public java.lang.String toString() { return "ResourceKey[" + registry + " / " + value + "]"; }
}
