// Stand-in for the game (Yarn: nbt.NbtByte), written from the mod's callers.
package net.minecraft;

public class class_2481 extends class_2514 {
    private final byte value;

    private class_2481(byte value) { this.value = value; }

    public static class_2481 method_23233(byte value) { return new class_2481(value); } // of

    @Override public byte method_10711() { return 1; }
    @Override public class_2520 method_10707() { return this; }
    @Override public java.lang.Number method_10702() { return value; }
    @Override public java.lang.String method_10714() { return value + "b"; }
}
