// Stand-in for the game (Yarn: client.render.RenderLayer), written from the mod's callers. Layers are named; nothing is drawn.
package net.minecraft;

public abstract class class_1921 extends class_4668 {
    private static final java.util.Map<String, class_1921> LAYERS = new java.util.concurrent.ConcurrentHashMap<>();
    private final class_293 vertexFormat;
    private final class_293.class_5596 drawMode;
    private final int expectedBufferSize;
    private final boolean hasCrumbling;
    private final boolean translucent;

    public class_1921(String name, class_293 vertexFormat, class_293.class_5596 drawMode, int expectedBufferSize, boolean hasCrumbling, boolean translucent, Runnable startAction, Runnable endAction) {
        super(name, startAction, endAction);
        this.vertexFormat = vertexFormat;
        this.drawMode = drawMode;
        this.expectedBufferSize = expectedBufferSize;
        this.hasCrumbling = hasCrumbling;
        this.translucent = translucent;
    }

    private static class_1921 named(String name, class_293 format, class_293.class_5596 mode) {
        // Every layer here gets buffer size 256, no crumbling and no translucency; the game's
        // layers differ, for example entity_solid has crumbling and entity_translucent has both
        // crumbling and translucency.
        return LAYERS.computeIfAbsent(name, n -> new class_1921(n, format, mode, 256, false, false, () -> {}, () -> {}) {});
    }

    public static class_1921 method_23577() { return named("solid", class_290.field_1590, class_293.class_5596.field_27382); } // getSolid

    public static class_1921 method_23581() { return named("cutout", class_290.field_1590, class_293.class_5596.field_27382); } // getCutout

    public static class_1921 method_23587() { return named("leash", class_290.field_1576, class_293.class_5596.field_27382); } // getLeash

    public static class_1921 method_23593() { return named("lightning", class_290.field_1576, class_293.class_5596.field_27382); } // getLightning

    public static class_1921 method_23594() { return named("lines", class_290.field_1576, class_293.class_5596.field_27377); } // getLines

    public static class_1921 method_49045() { return named("text_background", class_290.field_1576, class_293.class_5596.field_27382); } // getTextBackground

    public static class_1921 method_49046() { return named("text_background_see_through", class_290.field_1576, class_293.class_5596.field_27382); } // getTextBackgroundSeeThrough

    public static class_1921 method_23572(class_2960 texture) { return named("entity_solid:" + texture, class_290.field_1580, class_293.class_5596.field_27382); } // getEntitySolid

    public static class_1921 method_23576(class_2960 texture) { return named("entity_cutout:" + texture, class_290.field_1580, class_293.class_5596.field_27382); } // getEntityCutout

    public static class_1921 method_23578(class_2960 texture) { return named("entity_cutout_no_cull:" + texture, class_290.field_1580, class_293.class_5596.field_27382); } // getEntityCutoutNoCull

    public static class_1921 method_23580(class_2960 texture) { return named("entity_translucent:" + texture, class_290.field_1580, class_293.class_5596.field_27382); } // getEntityTranslucent

    public static class_1921 method_23689(class_2960 texture) { return named("entity_translucent_cull:" + texture, class_290.field_1580, class_293.class_5596.field_27382); } // getEntityTranslucentCull

    public static class_1921 method_42600(class_2960 texture) { return named("entity_translucent_emissive:" + texture, class_290.field_1580, class_293.class_5596.field_27382); } // getEntityTranslucentEmissive

    /**
     * This stub ignores the sorter and only runs the start action, ends the buffer and runs the
     * end action; the game sorts translucent layers and draws the buffer with its shader.
     */
    public void method_23012(class_287 buffer, class_8251 sorter) { // draw
        method_23516();
        buffer.method_1343();
        method_23518();
    }

    public class_293 method_23031() { return vertexFormat; } // getVertexFormat

    public class_293.class_5596 method_23033() { return drawMode; } // getDrawMode

    public int method_22722() { return expectedBufferSize; } // getExpectedBufferSize

    public boolean method_23037() { return hasCrumbling; } // hasCrumbling
}
