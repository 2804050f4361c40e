/*
 * Wraps another render layer so its text is drawn with the smooth-text shader and linear atlas
 * sampling, then restores everything. The parent receives Phase.begin and Phase.end as setup and
 * teardown. begin calls the original's method_23516 first, and end calls its method_23518 last, so
 * the swap sits inside the original's own state change. A TextAtlasFilterScope holds the filter
 * change, and the replaced shader is kept for restoring.
 */
package fr.renrenix.rp.client.ui.engine.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_1921;
import net.minecraft.class_284;
import net.minecraft.class_287;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_8251;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * A text render type identical in blend/depth/cull state to the layer Minecraft requested, but with
 * bilinear sampling of the glyph atlas. Every GL mutation is owned by the enclosing Minecraft phase pair.
 */
final class SmoothTextRenderLayer extends class_1921 {
    /**
     * Reads current state with glGet queries and makes every change through RenderSystem calls.
     */
    private static final TextAtlasFilterScope.Access GL = new TextAtlasFilterScope.Access() {
        @Override public int activeTexture() {
            return GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        }
        @Override public void activeTexture(int unit) {
            RenderSystem.activeTexture(unit);
        }
        @Override public int boundTexture() {
            return GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        }
        @Override public void bindTexture(int texture) {
            RenderSystem.bindTexture(texture);
        }
        @Override public int minFilter() {
            return GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER);
        }
        @Override public int magFilter() {
            return GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER);
        }
        @Override public void minFilter(int filter) {
            RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        }
        @Override public void magFilter(int filter) {
            RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        }
    };

    private final Phase phase;

    SmoothTextRenderLayer(class_1921 original) {
        this(original, new Phase(original));
    }

    private SmoothTextRenderLayer(class_1921 original, Phase phase) {
        // Copies four settings from the original, passes true, and registers the phase's begin and
        // end as the parent's callbacks.
        super("renrenix_smooth_text", original.method_23031(), original.method_23033(),
                original.method_22722(), original.method_23037(), true, phase::begin, phase::end);
        this.phase = phase;
    }

    @Override
    public void method_23012(class_287 buffer, class_8251 sorter) {
        try {
            super.method_23012(buffer, sorter);
        } finally {
            // end may also run as the parent's teardown; the active flag makes the second call a
            // no-op, and the finally restores state even if the draw throws.
            phase.end();
        }
    }

    private static final class Phase {
        private final class_1921 original;
        private TextAtlasFilterScope filter;
        private class_5944 originalShader;
        private boolean shaderChanged;
        private boolean active;

        private Phase(class_1921 original) {
            this.original = original;
        }

        private void begin() {
            RenderSystem.assertOnRenderThread();
            this.active = true;
            this.original.method_23516();
            this.originalShader = RenderSystem.getShader();
            class_5944 smoothShader = UiSmoothTextShaderRegistry.shader().orElse(null);
            // Only the two shaders compared here are replaced: AtlasIntensity is set to 1 for the
            // one from class_757.method_36432 and to 0 for the other. Without a registered smooth
            // shader or that uniform, the original shader stays in place.
            boolean intensity = originalShader == class_757.method_36432();
            if (smoothShader == null || originalShader != class_757.method_34529() && !intensity) {
                return;
            }
            class_284 atlasKind = smoothShader.method_34582("AtlasIntensity");
            if (atlasKind == null) {
                return;
            }
            atlasKind.method_1251(intensity ? 1f : 0f);
            // The scope is created before the shader swap, so if its constructor throws, the
            // shader is untouched and shaderChanged stays false.
            this.filter = new TextAtlasFilterScope(GL, RenderSystem.getShaderTexture(0));
            RenderSystem.setShader(() -> smoothShader);
            this.shaderChanged = true;
        }

        private void end() {
            if (!active) {
                return;
            }
            active = false;
            try {
                if (filter != null) {
                    filter.close();
                }
            } finally {
                filter = null;
                // Copied to a local because the lambda would otherwise read the field, which is
                // set to null just below.
                class_5944 restoreShader = originalShader;
                if (shaderChanged) {
                    RenderSystem.setShader(() -> restoreShader);
                }
                shaderChanged = false;
                originalShader = null;
                original.method_23518();
            }
        }
    }
}
