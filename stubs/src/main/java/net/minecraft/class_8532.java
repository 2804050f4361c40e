// Stand-in for the game (Yarn: client.font.GlyphContainer), written from the mod's callers.
package net.minecraft;

public class class_8532<T> {
    private final it.unimi.dsi.fastutil.ints.Int2ObjectMap<T> entries = new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();

    public void method_51597() { entries.clear(); } // clear

    public T method_51598(int codePoint) { return entries.get(codePoint); } // get

    public T method_51599(int codePoint, T value) { return entries.put(codePoint, value); } // put

    public T method_51600(int codePoint, java.util.function.IntFunction<T> ifAbsent) { return entries.computeIfAbsent(codePoint, ifAbsent::apply); } // computeIfAbsent
}
