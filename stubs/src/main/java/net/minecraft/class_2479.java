// Stand-in for the game (Yarn: nbt.NbtByteArray), written from the mod's callers.
package net.minecraft;

public class class_2479 implements class_2520 {
    private final byte[] value;

    public class_2479(byte[] value) { this.value = value; }

    public byte[] method_10521() { return value; } // getByteArray

    @Override public byte method_10711() { return 7; }
    @Override public class_2520 method_10707() { return new class_2479(value.clone()); }

    @Override
    public java.lang.String method_10714() {
        StringBuilder out = new StringBuilder("[B;");
        // Elements get a lowercase b here, as in [B;1b]; the game writes an uppercase B.
        for (int i = 0; i < value.length; i++) out.append(i == 0 ? "" : ",").append(value[i]).append("b");
        return out.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof class_2479 a && java.util.Arrays.equals(a.value, value); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(value); }
    @Override public java.lang.String toString() { return method_10714(); }
}
