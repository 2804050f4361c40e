// Stand-in for the game (Yarn: client.render.chunk.BlockBufferBuilderStorage), written from the mod's callers.
package net.minecraft;

public class class_750 {
    private final java.util.Map<class_1921, class_287> field_3951 = new java.util.HashMap<>(); // builders

    /** The buffer of a render layer (one per layer, made on first use). */
    public class_287 method_3154(class_1921 layer) { return field_3951.computeIfAbsent(layer, l -> new class_287(256)); } // get
}
