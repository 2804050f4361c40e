// Stand-in for the game (Yarn: command.CommandRegistryAccess), written from the mod's callers.
package net.minecraft;

/** The registries commands may read (argument types look values up through it). */
public interface class_7157 {
    <T> class_7225.class_7226<T> method_41699(class_5321<? extends class_2378<T>> registryRef); // createWrapper
}
