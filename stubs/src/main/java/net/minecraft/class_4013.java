// Stand-in for the game (Yarn: resource.SynchronousResourceReloader), written from the mod's callers.
package net.minecraft;

/** A listener that reloads its data from the resource manager in one call. */
public interface class_4013 {
    void method_14491(class_3300 manager); // reload
}
