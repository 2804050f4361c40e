// Stand-in for the game (Yarn: client.render.GameRenderer), written from the mod's callers.
package net.minecraft;

// Stand-in: holds the camera; the shader programs are plain named programs.
public class class_757 {
    private static final java.util.Map<String, class_5944> PROGRAMS = new java.util.concurrent.ConcurrentHashMap<>();
    private final class_4184 field_18765 = new class_4184(); // camera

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

    public static class_5944 method_34540() { return program("position_color"); } // getPositionColorProgram

    public static class_5944 method_34542() { return program("position_tex"); } // getPositionTexProgram

    public static class_5944 method_34529() { return program("rendertype_text"); } // getRenderTypeTextProgram

    public static class_5944 method_36432() { return program("rendertype_text_intensity"); } // getRenderTypeTextIntensityProgram
}
