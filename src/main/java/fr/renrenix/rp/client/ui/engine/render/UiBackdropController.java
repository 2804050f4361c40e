/*
 * Produces a blurred copy of the world framebuffer for UI backdrops and publishes its texture as a
 * BackdropSnapshot. Each render call picks a blur profile from the effective radius and swaps the
 * post-processor only when the profile changes. It then blits the main framebuffer into a
 * downsampled target, runs the processor and records its "blurred" target. A profile that fails to
 * load or run is remembered in failed and skipped until the profile changes or reset clears it.
 * Every render call ends by rebinding the main framebuffer and restoring GUI state through
 * UiOffscreenRenderState.
 */
package fr.renrenix.rp.client.ui.engine.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.client.ui.engine.UiLog;
import fr.renrenix.rp.client.ui.engine.config.UiEffectsMode;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_276;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Runs a private blur post-processor over a downsampled copy of the world
 * framebuffer and exposes the blurred texture as a snapshot.
 */
final class UiBackdropController implements AutoCloseable {
    /**
     * Radii up to 3 use REDUCED_BLUR at quarter resolution; larger radii use FULL_BLUR at half
     * resolution.
     */
    static final class_2960 FULL_BLUR =
            new class_2960("renrenix_rp", "shaders/post/ui_backdrop_full.json");
    static final class_2960 REDUCED_BLUR =
            new class_2960("renrenix_rp", "shaders/post/ui_backdrop_reduced.json");

    private final class_310 client;
    /**
     * Profile the controller is set up for, or null for no blur; it stays set after a failure, so
     * the failed profile is not rebuilt every frame.
     */
    private class_2960 active;
    private class_2960 failed;
    private class_279 processor;
    private class_6367 downsampledSource;
    /**
     * -1 means no target is allocated, so any real size compares as different.
     */
    private int targetWidth = -1;
    private int targetHeight = -1;
    private Optional<BackdropSnapshot> snapshot = Optional.empty();

    UiBackdropController(class_310 client) {
        this.client = Objects.requireNonNull(client, "client");
    }

    /**
     * Returns true only when this call produced a snapshot; the previous snapshot is dropped
     * first, so callers never read a stale texture.
     */
    boolean render(double requestedRadius, UiEffectsMode mode, float delta) {
        snapshot = Optional.empty();
        try {
            double effectiveRadius = CssBackdropFilter.effectiveRadius(requestedRadius,
                    Objects.requireNonNullElse(mode, UiEffectsMode.FULL));
            // A radius of 0 or less, or a null client.field_1687, requests no processor; radius
            // 2.5 picks REDUCED_BLUR and radius 8 picks FULL_BLUR.
            class_2960 requested = effectiveRadius <= 0.0D || client.field_1687 == null
                    ? null
                    : effectiveRadius <= 3.0D ? REDUCED_BLUR : FULL_BLUR;
            if (!Objects.equals(active, requested)) {
                replace(requested);
            }
            // A profile that already failed is not retried here; only a profile change or reset
            // clears failed.
            if (requested != null && requested.equals(failed)) {
                return false;
            }
            if (processor == null || downsampledSource == null) {
                return false;
            }

            class_276 world = client.method_1522();
            int width = Math.max(1, world.field_1480);
            int height = Math.max(1, world.field_1477);
            int downsample = downsampleDivisor(active);
            int downsampledWidth = downsampledSize(width, downsample);
            int downsampledHeight = downsampledSize(height, downsample);
            // Resizes only when the downsampled size changes; a 1921-pixel-wide framebuffer under
            // FULL_BLUR gives 961. Linear filters are set again after the processor resize.
            if (downsampledWidth != targetWidth || downsampledHeight != targetHeight) {
                downsampledSource.method_1234(downsampledWidth,
                        downsampledHeight,
                        class_310.field_1703);
                downsampledSource.method_1232(GL11.GL_LINEAR);
                processor.method_1259(downsampledWidth, downsampledHeight);
                setLinearFilters(processor);
                targetWidth = downsampledWidth;
                targetHeight = downsampledHeight;
            }
            blitDownsampled(world, downsampledSource);
            // Blending and depth testing are off while the passes run; the finally block restores
            // GUI state afterwards.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.resetTextureMatrix();
            processor.method_1258(delta);
            class_276 blurred = processor.method_1264("blurred");
            // A missing or zero-sized target is handled like any other runtime failure, in the
            // catch block.
            if (blurred == null || blurred.method_30277() <= 0
                    || blurred.field_1480 <= 0 || blurred.field_1477 <= 0) {
                throw new IllegalStateException("processor produced no usable blurred target");
            }
            snapshot = Optional.of(new BackdropSnapshot(blurred.method_30277(),
                    blurred.field_1480,
                    blurred.field_1477));
            return true;
        } catch (RuntimeException exception) {
            UiLog.warn("Unable to render backdrop processor {}: {}", active, exception.getMessage());
            failed = active;
            closeProcessor();
            return false;
        } finally {
            // Rebind the main framebuffer and restore the GUI state changed by the blit and the processor.
            client.method_1522().method_1235(true);
            UiOffscreenRenderState.restoreGuiState();
        }
    }

    /**
     * Holds only the result of the latest render call; it is empty after a failure, a profile
     * change or reset.
     */
    Optional<BackdropSnapshot> snapshot() {
        return snapshot;
    }

    /**
     * Unlike closeProcessor, this also forgets the failed profile, so the next render call
     * rebuilds even a profile that failed before.
     */
    void reset() {
        closeProcessor();
        active = null;
        failed = null;
    }

    /**
     * Builds into locals and assigns the fields only after every step succeeds. On a partial
     * failure it releases what it created, leaves no processor, and marks the profile failed.
     */
    private void replace(class_2960 requested) {
        snapshot = Optional.empty();
        closeProcessor();
        active = requested;
        failed = null;
        if (requested == null) {
            return;
        }
        class_279 candidate = null;
        class_6367 candidateSource = null;
        try {
            class_276 world = client.method_1522();
            int width = Math.max(1, world.field_1480);
            int height = Math.max(1, world.field_1477);
            int downsample = downsampleDivisor(requested);
            int downsampledWidth = downsampledSize(width, downsample);
            int downsampledHeight = downsampledSize(height, downsample);
            candidateSource = new class_6367(downsampledWidth,
                    downsampledHeight,
                    false,
                    class_310.field_1703);
            candidateSource.method_1232(GL11.GL_LINEAR);
            candidate = new class_279(client.method_1531(),
                    client.method_1478(),
                    candidateSource,
                    requested);
            candidate.method_1259(downsampledWidth, downsampledHeight);
            setLinearFilters(candidate);
            processor = candidate;
            downsampledSource = candidateSource;
            // Recording the size here keeps the next render call from resizing again at once.
            targetWidth = downsampledWidth;
            targetHeight = downsampledHeight;
        } catch (IOException | RuntimeException exception) {
            if (candidate != null) {
                candidate.close();
            }
            if (candidateSource != null) {
                candidateSource.method_1238();
            }
            failed = requested;
            UiLog.warn("Unable to activate private backdrop processor {}: {}",
                    requested,
                    exception.getMessage());
        }
    }

    /**
     * Fields are cleared before anything is closed, so a throw from close still leaves the
     * controller empty. The finally block releases the source even if the processor's close
     * throws.
     */
    private void closeProcessor() {
        snapshot = Optional.empty();
        class_279 closingProcessor = processor;
        class_6367 closingSource = downsampledSource;
        processor = null;
        downsampledSource = null;
        targetWidth = -1;
        targetHeight = -1;
        try {
            if (closingProcessor != null) {
                closingProcessor.close();
            }
        } finally {
            if (closingSource != null) {
                closingSource.method_1238();
            }
        }
    }

    /**
     * A profile may lack either target, in which case that target is skipped.
     */
    private static void setLinearFilters(class_279 processor) {
        class_276 swap = processor.method_1264("swap");
        class_276 blurred = processor.method_1264("blurred");
        if (swap != null) {
            swap.method_1232(GL11.GL_LINEAR);
        }
        if (blurred != null) {
            blurred.method_1232(GL11.GL_LINEAR);
        }
    }

    /**
     * Copies the whole world framebuffer into the smaller target with linear filtering, and both
     * need a framebuffer id above zero. It leaves the destination bound; render's finally block
     * rebinds the main framebuffer.
     */
    private static void blitDownsampled(class_276 world, class_6367 destination) {
        if (world.field_1476 <= 0 || destination.field_1476 <= 0) {
            throw new IllegalStateException("backdrop framebuffer is not initialized");
        }
        // An active scissor test would clip the raw framebuffer blit, so it is
        // disabled for the copy and restored afterwards.
        boolean scissorEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        int[] scissor = scissorEnabled ? new int[4] : null;
        if (scissorEnabled) {
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);
            RenderSystem.disableScissor();
        }
        try {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, world.field_1476);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destination.field_1476);
            GlStateManager._glBlitFrameBuffer(0,
                    0,
                    world.field_1480,
                    world.field_1477,
                    0,
                    0,
                    destination.field_1480,
                    destination.field_1477,
                    GL11.GL_COLOR_BUFFER_BIT,
                    GL11.GL_LINEAR);
            destination.method_1235(true);
        } finally {
            if (scissorEnabled) {
                RenderSystem.enableScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
            }
        }
    }

    /**
     * Null or unknown ids give 1, meaning no downsampling.
     */
    static int downsampleDivisor(class_2960 processorId) {
        if (FULL_BLUR.equals(processorId)) {
            return 2;
        }
        if (REDUCED_BLUR.equals(processorId)) {
            return 4;
        }
        return 1;
    }

    /**
     * Ceiling division with a floor of 1: 1080 by 4 gives 270, 1081 by 2 gives 541, and 0 by 4
     * gives 1.
     */
    static int downsampledSize(int physicalSize, int divisor) {
        int safeDivisor = Math.max(1, divisor);
        return Math.max(1, (Math.max(1, physicalSize) + safeDivisor - 1) / safeDivisor);
    }

    @Override
    public void close() {
        reset();
    }

    /**
     * Requires a positive texture id and size; render checks the same conditions before
     * constructing one, so construction does not throw there.
     */
    record BackdropSnapshot(int textureId, int width, int height) {
        BackdropSnapshot {
            if (textureId <= 0) {
                throw new IllegalArgumentException("textureId must be positive");
            }
            if (width <= 0) {
                throw new IllegalArgumentException("width must be positive");
            }
            if (height <= 0) {
                throw new IllegalArgumentException("height must be positive");
            }
        }
    }
}
