/*
 * Wraps the per-atlas layer that class_1921.method_42600 returns in a copy that takes three of its
 * settings but runs its own begin and end. Layers are cached per atlas id. Begin records the depth
 * mask, both framebuffer bindings, the shader and the GL program, starts the wrapped layer, turns
 * depth writes off and may switch to MagicParticleShader. End undoes this. A batch goes first to
 * MagicShaderWorldPass.enqueue and is drawn here only when that call returns false.
 */
package fr.renrenix.rp.client.magic.visual;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_285;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_5944;
import net.minecraft.class_8251;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Wraps a vanilla atlas layer with depth writes disabled and the optional soft-alpha shader. */
public final class MagicMistRenderLayer extends class_1921 {
    /**
     * Holds one layer per atlas id, created on first request and kept for as long as the class is
     * loaded.
     */
    private static final Map<class_2960, class_1921> LAYERS = new HashMap<>();

    private final Scope scope;

    public static class_1921 forAtlas(class_2960 atlas) {
        return LAYERS.computeIfAbsent(atlas, id -> new MagicMistRenderLayer(
                new Scope(class_1921.method_42600(id))));
    }

    private MagicMistRenderLayer(Scope scope) {
        // Every instance shares one name. The three settings are copied from the wrapped layer.
        super("renrenix_magic_particles", scope.original.method_23031(),
                scope.original.method_23033(), scope.original.method_22722(),
                false, true, scope::begin, scope::end);
        this.scope = scope;
    }

    /** Draws a batch for the given atlas as part of the celestial pass. */
    public static void drawCelestial(class_2960 atlas, class_287 buffer, class_8251 sorter) {
        ((MagicMistRenderLayer) forAtlas(atlas)).drawBatch(buffer, sorter, true);
    }

    @Override
    public void method_23012(class_287 buffer, class_8251 sorter) {
        drawBatch(buffer, sorter, false);
    }

    /**
     * When enqueue accepts the batch, neither the draw nor end runs here. Otherwise end runs in
     * finally, and it does nothing if the superclass already ended the scope.
     */
    private void drawBatch(class_287 buffer, class_8251 sorter, boolean celestial) {
        if (MagicShaderWorldPass.enqueue(this, buffer, sorter, celestial)) return;
        try {
            super.method_23012(buffer, sorter);
        } finally {
            scope.end();
        }
    }

    private static final class Scope {
        final class_1921 original;
        boolean active, previousDepthMask;
        class_5944 previousShader;
        int previousProgram, previousDrawFramebuffer, previousReadFramebuffer;

        Scope(class_1921 original) {
            this.original = original;
        }

        void begin() {
            RenderSystem.assertOnRenderThread();
            // Everything that begin or the wrapped layer may change is recorded before the wrapped
            // layer starts.
            previousDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            previousShader = RenderSystem.getShader();
            previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            active = true;
            original.method_23516();
            // Depth writes are turned off after the wrapped layer's own setup, so they stay off
            // whatever that setup sets.
            RenderSystem.depthMask(false);
            // The first argument is true only when a shader pack is active and the world pass is
            // not drawing.
            if (MagicShaderCompatibility.useCustomShader(
                    MagicShaderCompatibility.shaderPackActive() && !MagicShaderWorldPass.drawing(),
                    MagicShaderCompatibility.shadowPass(),
                    MagicParticleShader.available())) {
                RenderSystem.setShader(MagicParticleShader::shader);
            }
        }

        void end() {
            if (!active) return;
            active = false;
            try {
                original.method_23518();
            } finally {
                // Runs in finally, so the recorded state comes back even if the wrapped layer's
                // end throws. The draw and read framebuffers are restored separately.
                RenderSystem.depthMask(previousDepthMask);
                RenderSystem.setShader(() -> previousShader);
                class_285.method_22094(previousProgram);
                GlStateManager._glBindFramebuffer(
                        GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
                GlStateManager._glBindFramebuffer(
                        GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
            }
        }
    }
}
