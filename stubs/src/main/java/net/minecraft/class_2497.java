// Stand-in for the game (Yarn: nbt.NbtInt), written from the mod's callers.
package net.minecraft;

public class class_2497 extends class_2514 {
    private final int value;

    private class_2497(int value) { this.value = value; }

    public static class_2497 method_23247(int value) { return new class_2497(value); } // of

    @Override public byte method_10711() { return 3; }
    @Override public class_2520 method_10707() { return this; }
    @Override public java.lang.Number method_10702() { return value; }
    @Override public java.lang.String method_10714() { return value + ""; }
}
