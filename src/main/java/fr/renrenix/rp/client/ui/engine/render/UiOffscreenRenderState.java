/*
 * Keeps the blend state matched to nested offscreen UI captures and premultiplied composites,
 * using two static fields shared by all render-thread callers. Each begin or end call updates that
 * state and reapplies the blend chosen by expectedBlend. afterShaderBind reapplies the blend while
 * a capture or composite is active. Begin and end calls must pair up, and reset drops all nesting.
 */
package fr.renrenix.rp.client.ui.engine.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_277;

/**
 * Tracks nested offscreen UI captures and premultiplied composites and applies
 * the blend state each of them expects.
 */
public final class UiOffscreenRenderState {
    private static final int FUNC_ADD = 32774;
    private static final int ONE = 1;
    private static final int SRC_ALPHA = 770;
    private static final int ONE_MINUS_SRC_ALPHA = 771;

    private static final BlendContract DEFAULT_GUI = new BlendContract(
            new class_277(SRC_ALPHA, ONE_MINUS_SRC_ALPHA, FUNC_ADD),
            SRC_ALPHA, ONE_MINUS_SRC_ALPHA, SRC_ALPHA, ONE_MINUS_SRC_ALPHA);
    /**
     * Color is scaled by source alpha, but alpha is added with factor ONE. Drawing red at alpha
     * 0.5 onto a clear target stores (0.5, 0, 0, 0.5), which is premultiplied; DEFAULT_GUI would
     * store alpha 0.25 there.
     */
    private static final BlendContract STRAIGHT_ALPHA_LAYER = new BlendContract(
            new class_277(SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ONE,
                    ONE_MINUS_SRC_ALPHA, FUNC_ADD),
            SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ONE, ONE_MINUS_SRC_ALPHA);
    /**
     * Matches that premultiplied content: the source color is taken as is, and the destination is
     * scaled by one minus source alpha.
     */
    private static final BlendContract PREMULTIPLIED_COMPOSITE = new BlendContract(
            new class_277(ONE, ONE_MINUS_SRC_ALPHA, ONE,
                    ONE_MINUS_SRC_ALPHA, FUNC_ADD),
            ONE, ONE_MINUS_SRC_ALPHA, ONE, ONE_MINUS_SRC_ALPHA);

    /**
     * Captures can nest, so they are counted; composites cannot nest, so a flag is enough.
     */
    private static int captureDepth;
    private static boolean premultipliedComposite;

    private UiOffscreenRenderState() {
    }

    public static void beginCapture() {
        RenderSystem.assertOnRenderThread();
        captureDepth++;
        applyExpectedBlend();
    }

    public static void endCapture() {
        RenderSystem.assertOnRenderThread();
        // An unmatched end throws rather than letting the depth go negative.
        if (captureDepth <= 0) {
            throw new IllegalStateException("offscreen UI capture stack is empty");
        }
        captureDepth--;
        applyExpectedBlend();
    }

    public static void beginPremultipliedComposite() {
        RenderSystem.assertOnRenderThread();
        if (premultipliedComposite) {
            throw new IllegalStateException("nested premultiplied UI composite");
        }
        premultipliedComposite = true;
        applyExpectedBlend();
    }

    public static void endPremultipliedComposite() {
        RenderSystem.assertOnRenderThread();
        if (!premultipliedComposite) {
            throw new IllegalStateException("no premultiplied UI composite is active");
        }
        premultipliedComposite = false;
        applyExpectedBlend();
    }

    /**
     * Off the render thread this returns silently instead of asserting, and in plain GUI state
     * nothing is reapplied.
     */
    public static void afterShaderBind() {
        if (!RenderSystem.isOnRenderThread()) {
            return;
        }
        if (premultipliedComposite || captureDepth > 0) {
            applyExpectedBlend();
        }
    }

    public static void reset() {
        if (!RenderSystem.isOnRenderThread()) {
            return;
        }
        captureDepth = 0;
        premultipliedComposite = false;
        restoreGuiState();
    }

    /**
     * Applies the blend for the current nesting rather than the default, so calling this inside a
     * capture keeps the straight-alpha layer blend.
     */
    public static void restoreGuiState() {
        RenderSystem.assertOnRenderThread();
        applyExpectedBlend();
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.resetTextureMatrix();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
    }

    static int captureDepth() {
        return captureDepth;
    }

    static boolean premultipliedCompositeActive() {
        return premultipliedComposite;
    }

    private static void applyExpectedBlend() {
        expectedBlend().apply();
    }

    /**
     * A composite takes priority over a capture when both are active.
     */
    private static BlendContract expectedBlend() {
        if (premultipliedComposite) {
            return PREMULTIPLIED_COMPOSITE;
        }
        if (captureDepth > 0) {
            return STRAIGHT_ALPHA_LAYER;
        }
        return DEFAULT_GUI;
    }

    private record BlendContract(class_277 state,
                                 int srcRgb,
                                 int dstRgb,
                                 int srcAlpha,
                                 int dstAlpha) {
        /**
         * After method_1244 on the class_277 state, blending is enabled and the equation and
         * separate factors are set directly from this contract's fields.
         */
        private void apply() {
            state.method_1244();
            RenderSystem.enableBlend();
            RenderSystem.blendEquation(FUNC_ADD);
            RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
        }
    }
}
