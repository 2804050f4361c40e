// Stand-in for the game (com.mojang.blaze3d.systems.RenderSystem), written from the mod's callers.
// No GL context: it keeps the state the mod reads back (shader, colour, fog, textures, matrices) and draws nothing.
package com.mojang.blaze3d.systems;

/**
 * Keeps shader, colour, fog, texture and matrix state in static fields and returns it from the
 * getters.
 */
public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] SHADER_FOG_COLOR = {0.0F, 0.0F, 0.0F, 0.0F};
    private static final int[] SHADER_TEXTURES = new int[12];
    private static final net.minecraft.class_8251 VERTEX_SORTING = new net.minecraft.class_8251() {};
    private static final org.joml.Matrix4f PROJECTION_MATRIX = new org.joml.Matrix4f();
    private static final org.joml.Matrix4f MODEL_VIEW_MATRIX = new org.joml.Matrix4f();
    private static java.util.function.Supplier<net.minecraft.class_5944> shader = () -> null;
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;

    private RenderSystem() {}

    /**
     * Always true here, whatever the calling thread; the game's method compares the caller with
     * its render thread.
     */
    public static boolean isOnRenderThread() { return true; }

    public static void assertOnRenderThread() {}

    /**
     * Runs the call at once on the caller's thread, where the game queues it for the render
     * thread.
     */
    public static void recordRenderCall(com.mojang.blaze3d.pipeline.RenderCall call) { call.execute(); }

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void blendFuncSeparate(int srcFactorRgb, int dstFactorRgb, int srcFactorAlpha, int dstFactorAlpha) {}

    public static void blendEquation(int mode) {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    public static void depthFunc(int func) {}

    public static void depthMask(boolean mask) {}

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {}

    public static void enableCull() {}

    public static void disableCull() {}

    public static void enableScissor(int x, int y, int width, int height) {}

    public static void disableScissor() {}

    public static void activeTexture(int texture) {}

    public static void bindTexture(int texture) {}

    public static void texParameter(int target, int pname, int param) {}

    public static void resetTextureMatrix() {}

    public static void setShader(java.util.function.Supplier<net.minecraft.class_5944> supplier) { shader = supplier; }

    public static net.minecraft.class_5944 getShader() { return shader.get(); }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static void setShaderTexture(int texture, int glId) {
        if (texture >= 0 && texture < SHADER_TEXTURES.length) SHADER_TEXTURES[texture] = glId;
    }

    public static int getShaderTexture(int texture) { return texture >= 0 && texture < SHADER_TEXTURES.length ? SHADER_TEXTURES[texture] : 0; }

    public static void setShaderFogStart(float start) { shaderFogStart = start; }

    public static float getShaderFogStart() { return shaderFogStart; }

    public static void setShaderFogEnd(float end) { shaderFogEnd = end; }

    public static float getShaderFogEnd() { return shaderFogEnd; }

    public static void setShaderFogColor(float red, float green, float blue, float alpha) {
        SHADER_FOG_COLOR[0] = red;
        SHADER_FOG_COLOR[1] = green;
        SHADER_FOG_COLOR[2] = blue;
        SHADER_FOG_COLOR[3] = alpha;
    }

    public static float[] getShaderFogColor() { return SHADER_FOG_COLOR; }

    public static net.minecraft.class_8251 getVertexSorting() { return VERTEX_SORTING; }

    public static org.joml.Matrix4f getProjectionMatrix() { return PROJECTION_MATRIX; }

    public static org.joml.Matrix4f getModelViewMatrix() { return MODEL_VIEW_MATRIX; }
}
