/*
 * Paints the TAB overlay into an offscreen framebuffer matching the main framebuffer size. Later
 * frames draw that image back as one textured quad instead of repainting. render rebuilds only
 * when the logical size, framebuffer size or content key changes, or after invalidate. A false
 * return tells the caller to draw directly. Resource reload drops the cached image, while
 * disconnect and client stopping also free the framebuffer on the render thread.
 */
package fr.renrenix.rp.client;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.client.ui.engine.UiLog;
import fr.renrenix.rp.client.ui.engine.render.UiOffscreenRenderState;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_276;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_332;
import net.minecraft.class_5944;
import net.minecraft.class_6367;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Retains the complete TAB scene in one transparent surface while the
 * framebuffer size and layout stay stable, then composites it with
 * premultiplied alpha.
 */
final class RenrenixTabSurfaceCache {
    private static final class_2960 RELOAD_LISTENER_ID = new class_2960("renrenix_rp", "tab_surface_cache");
    /**
     * Static across instances, so only the first registerLifecycle call in the process hooks the
     * events.
     */
    private static final AtomicBoolean LIFECYCLE_REGISTERED = new AtomicBoolean();

    private class_6367 surface;
    /**
     * Describes what surface currently holds; null forces a repaint on the next render.
     */
    private Snapshot snapshot;
    /**
     * Limits warnings to one per run of failures. Only a successful rebuild resets it.
     */
    private boolean failureLogged;

    void registerLifecycle() {
        if (!LIFECYCLE_REGISTERED.compareAndSet(false, true)) return;

        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            public class_2960 getFabricId() {
                return RELOAD_LISTENER_ID;
            }

            public void method_14491(class_3300 manager) {
                invalidate();
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> release(client));
        ClientLifecycleEvents.CLIENT_STOPPING.register(this::release);
    }

    void invalidate() {
        snapshot = null;
    }

    /**
     * Off the render thread, the delete is queued as a task on the client. The snapshot is cleared
     * immediately, so no stale image is reused in the meantime.
     */
    void release(class_310 client) {
        snapshot = null;
        if (surface == null) return;

        // GL objects may only be released on the render thread.
        if (RenderSystem.isOnRenderThread()) {
            releaseOnRenderThread();
            return;
        }

        class_310 owner = client != null ? client : class_310.method_1551();
        if (owner != null) owner.execute(this::releaseOnRenderThread);
    }

    private void releaseOnRenderThread() {
        snapshot = null;
        // The field is cleared before the delete, so even a failing delete leaves nothing pointing
        // at a freed framebuffer.
        class_6367 retained = surface;
        surface = null;
        if (retained != null) retained.method_1238();
    }

    boolean render(class_332 context, int logicalWidth, int logicalHeight, Object contentKey, Runnable painter) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(contentKey, "contentKey");
        Objects.requireNonNull(painter, "painter");

        class_310 client = class_310.method_1551();
        class_276 parent = client == null ? null : client.method_1522();
        // Returns before touching any GL state when off the render thread, when there is no main
        // framebuffer, or when any size is zero or negative.
        if (!RenderSystem.isOnRenderThread()
                || parent == null || parent.field_1482 <= 0 || parent.field_1481 <= 0
                || logicalWidth <= 0 || logicalHeight <= 0) return false;

        Snapshot wanted = new Snapshot(logicalWidth, logicalHeight, parent.field_1482, parent.field_1481, contentKey);
        // The content key is compared with equals. A key equal to the previous one reuses the old
        // image, so the key must change whenever the painted content does.
        boolean canReuse = surface != null
                && wanted.equals(snapshot)
                && surface.field_1482 == parent.field_1482
                && surface.field_1481 == parent.field_1481;
        if (!canReuse && !rebuild(context, parent, wanted, painter)) return false;

        try {
            return composite(context, logicalWidth, logicalHeight);
        } catch (RuntimeException failure) {
            // A failed composite drops the snapshot, so the next frame repaints from scratch.
            snapshot = null;
            if (!failureLogged) {
                failureLogged = true;
                UiLog.warn("TAB retained surface composite unavailable; using direct rendering ({})", failure.toString());
            }
            return false;
        }
    }

    /**
     * clearTransparent leaves the surface bound. The painter's draws, flushed before endCapture,
     * therefore land in the surface instead of on screen.
     */
    private boolean rebuild(class_332 context, class_276 parent, Snapshot wanted, Runnable painter) {
        boolean captureActive = false;
        try {
            // Keep any HUD work queued before TAB outside the capture scope.
            context.method_51452();
            ensureSurface(parent.field_1482, parent.field_1481);
            clearTransparent(surface);

            UiOffscreenRenderState.beginCapture();
            captureActive = true;
            painter.run();
            context.method_51452();
            UiOffscreenRenderState.endCapture();
            captureActive = false;

            surface.method_1240();

            // Restore the main framebuffer as the render target.
            parent.method_1235(true);
            snapshot = wanted;
            failureLogged = false;
            return true;
        } catch (RuntimeException failure) {
            // Each cleanup step runs in its own try so one failing step cannot skip the rest.
            // Later failures are attached to the first as suppressed exceptions.
            snapshot = null;
            if (captureActive) {
                try {
                    UiOffscreenRenderState.endCapture();
                } catch (RuntimeException stateFailure) {
                    failure.addSuppressed(stateFailure);
                    // Force the capture state closed.
                    UiOffscreenRenderState.reset();
                }
            }
            try {
                if (surface != null) surface.method_1240();
            } catch (RuntimeException restoreFailure) {
                failure.addSuppressed(restoreFailure);
            }
            try {
                parent.method_1235(true);
            } catch (RuntimeException restoreFailure) {
                failure.addSuppressed(restoreFailure);
            }
            if (!failureLogged) {
                failureLogged = true;
                UiLog.warn("TAB retained surface disabled for this frame; using direct rendering ({})", failure.toString());
            }
            return false;
        }
    }

    /**
     * Creates the surface on first use, or resizes it when the main framebuffer size changes.
     * Nearest filtering keeps the one-to-one pixel copy free of blur.
     */
    private void ensureSurface(int width, int height) {
        if (surface == null) {
            surface = new class_6367(width, height, false, class_310.field_1703);
            surface.method_1236(0.0f, 0.0f, 0.0f, 0.0f);
            surface.method_1232(GL11.GL_NEAREST);
            return;
        }
        if (surface.field_1482 != width || surface.field_1481 != height) {
            surface.method_1234(width, height, class_310.field_1703);
            surface.method_1232(GL11.GL_NEAREST);
        }
    }

    private static void clearTransparent(class_6367 target) {
        // The scissor box is saved and switched off so the clear covers the whole surface. The
        // finally block restores it even if the clear throws.
        boolean scissorEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        int[] scissor = scissorEnabled ? new int[4] : null;
        if (scissorEnabled) {
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);
            RenderSystem.disableScissor();
        }
        try {
            target.method_1236(0.0f, 0.0f, 0.0f, 0.0f);
            target.method_1230(class_310.field_1703);
            target.method_1235(true);
        } finally {
            if (scissorEnabled) RenderSystem.enableScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
        }
    }

    private boolean composite(class_332 context, int logicalWidth, int logicalHeight) {
        class_5944 shader = class_757.method_34542();
        if (shader == null) return false;

        float maximumU = (float) surface.field_1480 / surface.field_1482;
        float maximumV = (float) surface.field_1477 / surface.field_1481;
        Matrix4f matrix = context.method_51448().method_23760().method_23761();
        class_289 tesselator = class_289.method_1348();
        class_287 buffer = tesselator.method_1349();
        boolean compositeActive = false;

        try {
            context.method_51452();
            buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1585); // position, UV
            // V is flipped: the bottom screen edge samples V 0 and the top samples maximumV,
            // matching OpenGL framebuffer textures whose rows start at the bottom.
            buffer.method_22918(matrix, 0.0f, logicalHeight, 0.0f).method_22913(0.0f, 0.0f).method_1344();
            buffer.method_22918(matrix, logicalWidth, logicalHeight, 0.0f).method_22913(maximumU, 0.0f).method_1344();
            buffer.method_22918(matrix, logicalWidth, 0.0f, 0.0f).method_22913(maximumU, maximumV).method_1344();
            buffer.method_22918(matrix, 0.0f, 0.0f, 0.0f).method_22913(0.0f, maximumV).method_1344();

            shader.method_34583("Sampler0", surface.method_30277());
            RenderSystem.setShaderTexture(0, surface.method_30277());
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();

            // Composite with premultiplied blending rather than the
            // straight-alpha GUI state.
            UiOffscreenRenderState.beginPremultipliedComposite();
            compositeActive = true;
            RenderSystem.setShader(() -> shader);
            class_286.method_43433(buffer.method_1326());
            return true;
        } catch (RuntimeException failure) {
            // If the buffer is still building, it is finished before the exception reaches render,
            // which logs it and falls back.
            if (buffer.method_22893()) buffer.method_1343();
            throw failure;
        } finally {
            // The premultiplied blend is ended only if it was begun, with reset as the fallback.
            // GUI state is restored on every path.
            if (compositeActive) {
                try {
                    UiOffscreenRenderState.endPremultipliedComposite();
                } catch (RuntimeException stateFailure) {
                    UiOffscreenRenderState.reset();
                }
            }
            UiOffscreenRenderState.restoreGuiState();
        }
    }

    record Snapshot(int logicalWidth, int logicalHeight, int framebufferWidth,
                    int framebufferHeight, Object contentKey) {
        Snapshot { Objects.requireNonNull(contentKey, "contentKey"); }
    }
}
