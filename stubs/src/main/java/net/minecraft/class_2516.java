// Stand-in for the game (Yarn: nbt.NbtShort), written from the mod's callers.
package net.minecraft;

public class class_2516 extends class_2514 {
    private final short value;

    private class_2516(short value) { this.value = value; }

    public static class_2516 method_23254(short value) { return new class_2516(value); } // of

    @Override public byte method_10711() { return 2; }
    @Override public class_2520 method_10707() { return this; }
    @Override public java.lang.Number method_10702() { return value; }
    @Override public java.lang.String method_10714() { return value + "s"; }
}
