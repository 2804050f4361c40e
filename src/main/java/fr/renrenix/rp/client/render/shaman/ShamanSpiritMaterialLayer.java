/*
 * Wraps a layer obtained from class_1921.method_23580 for a given atlas so that its draw also
 * writes depth, and saves then restores GL state around it. One wrapper is cached per atlas id.
 * Setup records the depth mask, the draw and read framebuffer bindings, the shader and the GL
 * program, runs the wrapped setup, then forces depth writes. Teardown runs the wrapped cleanup and
 * restores everything recorded.
 */
package fr.renrenix.rp.client.render.shaman;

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

public final class ShamanSpiritMaterialLayer extends class_1921 {
    private static final Map<class_2960, class_1921> LAYERS = new HashMap<>();

    private final Scope scope;

    public static class_1921 forAtlas(class_2960 atlas) {
        // Repeated calls with the same atlas return the same cached instance.
        return LAYERS.computeIfAbsent(atlas, id -> new ShamanSpiritMaterialLayer(new Scope(class_1921.method_23580(id))));
    }

    private ShamanSpiritMaterialLayer(Scope scope) {
        // Three settings come from the wrapped layer, and scope::begin and scope::end serve as
        // this layer's setup and cleanup steps.
        super("renrenix_spirit_material", scope.original.method_23031(), scope.original.method_23033(),
            scope.original.method_22722(), false, true, scope::begin, scope::end);
        this.scope = scope;
    }

    @Override
    public void method_23012(class_287 buffer, class_8251 sorter) {
        try {
            super.method_23012(buffer, sorter);
        } finally {
            // Restores state even when the draw throws; when cleanup already ran through the end
            // callback, active is false and this call does nothing.
            scope.end();
        }
    }

    /** Saves GL state before the wrapped layer is set up and restores it afterwards. */
    private static final class Scope {
        private final class_1921 original;
        private boolean active;
        private boolean previousDepthMask;
        private class_5944 previousShader;
        private int previousProgram;
        private int previousDrawFramebuffer;
        private int previousReadFramebuffer;

        private Scope(class_1921 original) {
            this.original = original;
        }

        private void begin() {
            RenderSystem.assertOnRenderThread();
            previousDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            previousShader = RenderSystem.getShader();
            previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            // active marks that the saved values are valid, so end restores only after a begin.
            active = true;
            original.method_23516();
            /* Write depth so nearer faces of the material hide the ones behind them. */
            RenderSystem.depthMask(true);
        }

        private void end() {
            if (!active) return;
            active = false;
            try {
                original.method_23518();
            } finally {
                // Restoration runs in finally so that a failing wrapped cleanup still leaves the
                // depth mask, shader, program and framebuffers as they were before begin.
                RenderSystem.depthMask(previousDepthMask);
                RenderSystem.setShader(() -> previousShader);
                class_285.method_22094(previousProgram);
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
            }
        }
    }
}
