// Stand-in for the game (Yarn: registry.DefaultedRegistry), written from the mod's callers.
package net.minecraft;

/** A registry that answers its default value for unknown ids (and the default id for unknown values). */
public interface class_7922<T> extends class_2378<T> {
    class_2960 method_10137(); // getDefaultId
}
