// Stand-in for the game (Yarn: text.LiteralTextContent), written from the mod's callers.
package net.minecraft;

public record class_2585(java.lang.String comp_737) implements class_7417 { // string
    @Override public <T> java.util.Optional<T> method_27659(class_5348.class_5245<T> visitor) { return visitor.accept(comp_737); }
    @Override public <T> java.util.Optional<T> method_27660(class_5348.class_5246<T> visitor, class_2583 style) { return visitor.accept(style, comp_737); }
    @Override public java.lang.String toString() { return "literal{" + comp_737 + "}"; }
}
