// Stand-in for the game (Yarn: nbt.NbtFloat), written from the mod's callers.
package net.minecraft;

public class class_2494 extends class_2514 {
    private final float value;

    private class_2494(float value) { this.value = value; }

    public static class_2494 method_23244(float value) { return new class_2494(value); } // of

    @Override public byte method_10711() { return 5; }
    @Override public class_2520 method_10707() { return this; }
    @Override public java.lang.Number method_10702() { return value; }
    @Override public java.lang.String method_10714() { return value + "f"; }
}
