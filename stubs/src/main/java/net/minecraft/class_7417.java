// Stand-in for the game (Yarn: text.TextContent), written from the mod's callers.
package net.minecraft;

/** What a text holds before its siblings: a literal string, a translation, or nothing. */
public interface class_7417 {
    class_7417 field_39004 = new class_7417() { // EMPTY
        @Override public java.lang.String toString() { return "empty"; }
    };

    default <T> java.util.Optional<T> method_27659(class_5348.class_5245<T> visitor) { return java.util.Optional.empty(); } // visit
    default <T> java.util.Optional<T> method_27660(class_5348.class_5246<T> visitor, class_2583 style) { return java.util.Optional.empty(); } // visit
}
