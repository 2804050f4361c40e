// Stand-in for the game (Yarn: resource.InputSupplier), written from the mod's callers.
package net.minecraft;

@FunctionalInterface
public interface class_7367<T> {
    T get() throws java.io.IOException;
}
