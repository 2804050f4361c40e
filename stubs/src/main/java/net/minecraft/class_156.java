// Stand-in for the game (Yarn: util.Util), written from the mod's callers.
package net.minecraft;

public class class_156 {
    private static final long START = System.nanoTime();

    /** Milliseconds from a monotonic clock. */
    public static long method_658() { return (System.nanoTime() - START) / 1_000_000L + 1L; } // getMeasuringTimeMs

    /** "type.namespace.path" (or "type.unregistered_sadface" for a null id). */
    public static java.lang.String method_646(java.lang.String type, class_2960 id) { // createTranslationKey
        return id == null ? type + ".unregistered_sadface" : type + "." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }
}
