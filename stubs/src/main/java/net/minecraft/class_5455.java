// Stand-in for the game (Yarn: registry.DynamicRegistryManager), written from the mod's callers.
package net.minecraft;

/** The registries by key: the static ones of class_7923, and data-driven ones (damage types, biomes...) made empty on first use. */
public interface class_5455 {
    class_5455.class_6890 field_40585 = new class_5455.class_6890() { // EMPTY (here: the one shared manager)
        private final java.util.Map<class_5321<?>, class_2378<?>> registries = new java.util.concurrent.ConcurrentHashMap<>();

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <E> java.util.Optional<class_2378<E>> method_33310(class_5321<? extends class_2378<? extends E>> key) {
            for (java.lang.reflect.Field f : class_7923.class.getFields()) {
                try {
                    if (f.get(null) instanceof class_2378 r && r.method_30517() == key) return java.util.Optional.of((class_2378<E>) r);
                } catch (IllegalAccessException ignored) {
                }
            }
            return java.util.Optional.of((class_2378<E>) registries.computeIfAbsent(key, k -> new class_2370(k)));
        }
    };

    <E> java.util.Optional<class_2378<E>> method_33310(class_5321<? extends class_2378<? extends E>> key); // getOptional

    default <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) { // get
        return this.<E>method_33310(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    // registry.DynamicRegistryManager$Immutable
    interface class_6890 extends class_5455 {
    }
}
