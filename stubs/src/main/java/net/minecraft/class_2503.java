// Stand-in for the game (Yarn: nbt.NbtLong), written from the mod's callers.
package net.minecraft;

public class class_2503 extends class_2514 {
    private final long value;

    private class_2503(long value) { this.value = value; }

    public static class_2503 method_23251(long value) { return new class_2503(value); } // of

    @Override public byte method_10711() { return 4; }
    @Override public class_2520 method_10707() { return this; }
    @Override public java.lang.Number method_10702() { return value; }
    @Override public java.lang.String method_10714() { return value + "L"; }
}
