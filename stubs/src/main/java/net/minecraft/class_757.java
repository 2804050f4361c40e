// Stand-in for the game (Yarn: client.render.GameRenderer), written from the mod's callers.
package net.minecraft;

// Stand-in: holds the camera; the shader programs are plain named programs.
public class class_757 {
    private static final java.util.Map<String, class_5944> PROGRAMS = new java.util.concurrent.ConcurrentHashMap<>();
    private final class_4184 field_18765 = new class_4184(); // camera
    private final float field_4025 = 12 * 16; // viewDistance: the stand-in's 12 chunks, in blocks

    private static class_5944 program(String name) {
        return PROGRAMS.computeIfAbsent(name, n -> {
            try {
                return new class_5944(null, n, class_290.field_1576);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
    }

    public class_4184 method_19418() { return field_18765; } // getCamera

    /**
     * Forgets the loaded programs, which load again by name when next asked for, then fires Fabric API's core shader
     * callback, as the game's loader of programs does: each program registered there is made from the factory.
     */
    public void method_34538(class_5912 factory) { // loadPrograms
        PROGRAMS.clear();
        try {
            net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback.EVENT.invoker()
                    .registerShaders((id, format, loaded) -> loaded.accept(new class_5944(factory, id.toString(), format)));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The far plane: four times the view distance (in blocks). */
    public float method_32796() { return field_4025 * 4.0F; } // getFarPlaneDistance

    /** The field of view: the option's when it may change, else 70 degrees. */
    public double method_3196(class_4184 camera, float tickDelta, boolean changingFov) { // getFov
        return changingFov ? class_310.method_1551().field_1690.method_41808().method_41753().intValue() : 70.0D;
    }

    public void method_3172(class_4587 matrices, class_4184 camera, float tickDelta) {} // renderHand

    /** What the crosshair aims at within reach: the nearest entity in front of the block hit, else the block. */
    public void method_3190(float tickDelta) { // updateTargetedEntity
        class_310 client = class_310.method_1551();
        class_1297 camera = client.method_1560();
        if (camera == null || client.field_1687 == null) return;
        double reach = client.field_1761 == null ? 3.0D : client.field_1761.method_2904();
        client.field_1692 = null;
        client.field_1765 = camera.method_5745(reach, tickDelta, false);
        class_243 eye = camera.method_5836(tickDelta);
        double blockDistance = client.field_1765.method_17784().method_1025(eye);
        class_243 look = camera.method_5828(tickDelta).method_1021(reach);
        class_3966 hit = class_1675.method_18075(camera, eye, eye.method_1019(look), camera.method_5829().method_18804(look).method_1014(1.0D),
                entity -> !entity.method_7325() && entity.method_5863(), blockDistance);
        if (hit != null) {
            client.field_1765 = hit;
            client.field_1692 = hit.method_17782();
        }
    }

    public static class_5944 method_34540() { return program("position_color"); } // getPositionColorProgram

    public static class_5944 method_34542() { return program("position_tex"); } // getPositionTexProgram

    public static class_5944 method_34529() { return program("rendertype_text"); } // getRenderTypeTextProgram

    public static class_5944 method_36432() { return program("rendertype_text_intensity"); } // getRenderTypeTextIntensityProgram
}
