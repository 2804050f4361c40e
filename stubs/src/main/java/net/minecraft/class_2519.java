// Stand-in for the game (Yarn: nbt.NbtString), written from the mod's callers.
package net.minecraft;

public class class_2519 implements class_2520 {
    public static final class_2519 field_21046 = new class_2519(""); // EMPTY
    private final java.lang.String value;

    private class_2519(java.lang.String value) { this.value = java.util.Objects.requireNonNull(value); }

    public static class_2519 method_23256(java.lang.String value) { return value.isEmpty() ? field_21046 : new class_2519(value); } // of

    /** Quotes a string for the text form: double quotes, or single quotes when the string holds a double quote. */
    public static java.lang.String method_10706(java.lang.String value) { // escape
        char quote = value.indexOf('"') >= 0 && value.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder out = new StringBuilder().append(quote);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == quote) out.append('\\');
            out.append(c);
        }
        return out.append(quote).toString();
    }

    @Override public byte method_10711() { return 8; }
    @Override public class_2520 method_10707() { return this; }
    @Override public java.lang.String method_10714() { return value; }

    @Override public boolean equals(Object o) { return o instanceof class_2519 s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public java.lang.String toString() { return method_10706(value); }
}
