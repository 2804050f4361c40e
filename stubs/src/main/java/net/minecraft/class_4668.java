// Stand-in for the game (Yarn: client.render.RenderPhase), written from the mod's callers. Phases only run their actions.
package net.minecraft;

/**
 * Cull, depth, lightmap, overlay and write-mask phases here run empty actions and change no render
 * state, unlike the game's; only the shader phase and supplied transparency actions do anything.
 */
public abstract class class_4668 {
    protected static final class_4668.class_4685 field_21370 = new class_4668.class_4685("translucent_transparency", () -> {}, () -> {}); // TRANSLUCENT_TRANSPARENCY
    protected static final class_4668.class_4672 field_21348 = new class_4668.class_4672("<=", 515); // LEQUAL_DEPTH_TEST
    protected static final class_4668.class_4671 field_21345 = new class_4668.class_4671(false); // DISABLE_CULLING
    protected static final class_4668.class_4676 field_21383 = new class_4668.class_4676(true); // ENABLE_LIGHTMAP
    protected static final class_4668.class_4679 field_21386 = new class_4668.class_4679(false); // DISABLE_OVERLAY_COLOR
    protected static final class_4668.class_4686 field_21349 = new class_4668.class_4686(true, true); // ALL_MASK
    protected static final class_4668.class_4686 field_21350 = new class_4668.class_4686(true, false); // COLOR_MASK

    protected final String name;
    private final Runnable beginAction;
    private final Runnable endAction;

    public class_4668(String name, Runnable beginAction, Runnable endAction) {
        this.name = name;
        this.beginAction = beginAction;
        this.endAction = endAction;
    }

    public void method_23516() { beginAction.run(); } // startDrawing

    public void method_23518() { endAction.run(); } // endDrawing

    @Override
    public String toString() { return name; }

    // client.render.RenderPhase$Toggleable
    static class class_4670 extends class_4668 {
        /**
         * The enabled flag is dropped, so toString gives the bare name; the game's toggleable
         * phase appends the flag in brackets.
         */
        class_4670(String name, Runnable apply, Runnable unapply, boolean enabled) {
            super(name, apply, unapply);
        }
    }

    // client.render.RenderPhase$Cull
    protected static class class_4671 extends class_4668.class_4670 {
        public class_4671(boolean cull) { super("cull", () -> {}, () -> {}, cull); }
    }

    // client.render.RenderPhase$DepthTest
    protected static class class_4672 extends class_4668 {
        public class_4672(String depthFunction, int func) { super("depth_test", () -> {}, () -> {}); }
    }

    // client.render.RenderPhase$Lightmap
    protected static class class_4676 extends class_4668.class_4670 {
        public class_4676(boolean lightmap) { super("lightmap", () -> {}, () -> {}, lightmap); }
    }

    // client.render.RenderPhase$Overlay
    protected static class class_4679 extends class_4668.class_4670 {
        public class_4679(boolean overlayColor) { super("overlay", () -> {}, () -> {}, overlayColor); }
    }

    // client.render.RenderPhase$Transparency
    protected static class class_4685 extends class_4668 {
        public class_4685(String name, Runnable beginAction, Runnable endAction) { super(name, beginAction, endAction); }
    }

    // client.render.RenderPhase$WriteMaskState
    protected static class class_4686 extends class_4668 {
        public class_4686(boolean color, boolean depth) { super("write_mask_state", () -> {}, () -> {}); }
    }

    // client.render.RenderPhase$ShaderProgram
    protected static class class_5942 extends class_4668 {
        private final java.util.Optional<java.util.function.Supplier<class_5944>> field_29455; // supplier

        public class_5942(java.util.function.Supplier<class_5944> supplier) {
            super("shader", () -> com.mojang.blaze3d.systems.RenderSystem.setShader(supplier), () -> {});
            this.field_29455 = java.util.Optional.of(supplier);
        }
    }
}
