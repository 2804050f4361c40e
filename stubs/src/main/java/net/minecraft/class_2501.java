// Stand-in for the game (Yarn: nbt.NbtLongArray), written from the mod's callers.
package net.minecraft;

/**
 * Unlike the game's class, which is a list of long tags, this one has no list methods.
 */
public class class_2501 implements class_2520 {
    private final long[] value;

    public class_2501(long[] value) { this.value = value; }

    public long[] method_10615() { return value; } // getLongArray

    @Override public byte method_10711() { return 12; }
    @Override public class_2520 method_10707() { return new class_2501(value.clone()); }

    @Override
    public java.lang.String method_10714() {
        StringBuilder out = new StringBuilder("[L;");
        for (int i = 0; i < value.length; i++) out.append(i == 0 ? "" : ",").append(value[i]).append("L");
        return out.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof class_2501 a && java.util.Arrays.equals(a.value, value); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(value); }
    @Override public java.lang.String toString() { return method_10714(); }
}
