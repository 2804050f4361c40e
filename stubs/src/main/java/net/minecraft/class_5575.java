// Stand-in for the game (Yarn: util.TypeFilter), written from the mod's callers.
package net.minecraft;

/** Narrows a base type to a subtype (used to look up entities of a class). */
public interface class_5575<B, T extends B> {
    T method_31796(B obj); // downcast

    Class<? extends B> method_31794(); // getBaseClass

    static <B, T extends B> class_5575<B, T> method_31795(Class<T> cls) { // instanceOf
        return new class_5575<>() {
            @Override public T method_31796(B obj) { return cls.isInstance(obj) ? cls.cast(obj) : null; }
            @Override public Class<? extends B> method_31794() { return cls; }
        };
    }
}
