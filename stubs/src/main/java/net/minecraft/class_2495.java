// Stand-in for the game (Yarn: nbt.NbtIntArray), written from the mod's callers.
package net.minecraft;

public class class_2495 implements class_2520 {
    private final int[] value;

    public class_2495(int[] value) { this.value = value; }

    public int[] method_10588() { return value; } // getIntArray

    @Override public byte method_10711() { return 11; }
    @Override public class_2520 method_10707() { return new class_2495(value.clone()); }

    @Override
    public java.lang.String method_10714() {
        StringBuilder out = new StringBuilder("[I;");
        for (int i = 0; i < value.length; i++) out.append(i == 0 ? "" : ",").append(value[i]).append("");
        return out.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof class_2495 a && java.util.Arrays.equals(a.value, value); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(value); }
    @Override public java.lang.String toString() { return method_10714(); }
}
