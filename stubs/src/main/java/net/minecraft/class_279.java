// Stand-in for the game (Yarn: client.gl.PostEffectProcessor), written from the mod's callers.
// Reads no shader chain: its named targets are plain framebuffers, and rendering does nothing.
package net.minecraft;

public class class_279 implements AutoCloseable {
    private final class_276 mainTarget;
    private final String name;
    private final java.util.Map<String, class_276> targetsByName = new java.util.HashMap<>();
    private int width;
    private int height;

    public class_279(class_1060 textureManager, class_5912 resourceFactory, class_276 framebuffer, class_2960 id) throws java.io.IOException {
        this.mainTarget = framebuffer;
        this.name = id.toString();
        this.width = framebuffer.field_1482;
        this.height = framebuffer.field_1481;
    }

    public class_276 method_1264(String name) { // getSecondaryTarget
        return targetsByName.computeIfAbsent(name, n -> new class_6367(width, height, false, false));
    }

    public void method_1259(int width, int height) { // setupDimensions
        this.width = width;
        this.height = height;
        for (class_276 target : targetsByName.values()) target.method_1234(width, height, false);
    }

    public void method_1258(float tickDelta) {} // render

    @Override
    public void close() {
        for (class_276 target : targetsByName.values()) target.method_1238();
    }
}
