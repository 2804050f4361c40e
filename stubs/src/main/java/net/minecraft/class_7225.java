// Stand-in for the game (Yarn: registry.RegistryWrapper), written from the mod's callers.
package net.minecraft;

public interface class_7225<T> extends class_7871<T> {
    java.util.stream.Stream<class_6880.class_6883<T>> method_42017(); // streamEntries

    default java.util.stream.Stream<class_5321<T>> method_46754() { return method_42017().map(class_6880.class_6883::method_40237); } // streamKeys

    // registry.RegistryWrapper$Impl
    interface class_7226<T> extends class_7225<T> {
        class_5321<? extends class_2378<? extends T>> method_46765(); // getRegistryKey
    }
}
