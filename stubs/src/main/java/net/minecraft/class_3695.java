// Stand-in for the game (Yarn: util.profiler.Profiler), written from the mod's callers.
package net.minecraft;

/** Profiling sections; the stand-in records nothing. */
public interface class_3695 {
    default void method_15396(java.lang.String location) {} // push
    default void method_15407() {} // pop
    default void method_15405(java.lang.String location) {} // swap
}
