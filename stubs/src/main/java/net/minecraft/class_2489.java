// Stand-in for the game (Yarn: nbt.NbtDouble), written from the mod's callers.
package net.minecraft;

public class class_2489 extends class_2514 {
    private final double value;

    private class_2489(double value) { this.value = value; }

    public static class_2489 method_23241(double value) { return new class_2489(value); } // of

    @Override public byte method_10711() { return 6; }
    @Override public class_2520 method_10707() { return this; }
    @Override public java.lang.Number method_10702() { return value; }
    @Override public java.lang.String method_10714() { return value + "d"; }
}
