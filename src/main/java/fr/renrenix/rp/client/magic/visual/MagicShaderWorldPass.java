/*
 * Defers up to eight magic particle batches while a shader pack is active and replays them with
 * the custom shader after world rendering. All state is static and used only on the render thread.
 * Each frame must run beginFrame, then any enqueue calls, then finishWorld. beginFrame turns
 * collection on. enqueue copies each finished builder's mesh into a pooled vertex buffer along
 * with the current matrices and fog. finishWorld draws the batches celestial-first and restores
 * the fog it found. clear releases every buffer.
 */
package fr.renrenix.rp.client.magic.visual;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_287;
import net.minecraft.class_291;
import net.minecraft.class_8251;

import org.joml.Matrix4f;

/** Defers magic batches while a shader pack is active and draws them with the custom shader after the world. */
public final class MagicShaderWorldPass {
    /**
     * Per-frame cap; once all slots are filled, enqueue returns false and the caller draws that
     * batch itself.
     */
    private static final int MAX_BATCHES = 8;
    /**
     * Slots are created lazily and reused across frames; their buffers are released only by clear.
     */
    private static final Batch[] BATCHES = new Batch[MAX_BATCHES];

    private static boolean collecting;
    /**
     * True only during finishWorld's replay, so an enqueue made while drawing returns false
     * instead of writing into batches being drawn.
     */
    private static boolean drawing;
    private static int queued;
    private static int rendered;
    /**
     * Counts finishWorld calls that drew at least one batch without throwing.
     */
    private static long frames;

    private static final class Batch {
        /**
         * Each slot owns one vertex buffer that is overwritten each time the slot is reused.
         */
        final class_291 vertices = new class_291(class_291.class_8555.field_44794);
        final Matrix4f modelView = new Matrix4f();
        final Matrix4f projection = new Matrix4f();
        MagicMistRenderLayer layer;
        boolean celestial;
        float fogStart;
        float fogEnd;
        /**
         * Own copy of the fog color, so later changes to the render system's fog state do not
         * affect the queued batch.
         */
        final float[] fogColor = new float[4];
    }

    private MagicShaderWorldPass() {}

    /**
     * Batches queued in an earlier frame but never drawn are dropped here by resetting queued;
     * their buffers stay allocated for reuse.
     */
    public static void beginFrame() {
        RenderSystem.assertOnRenderThread();
        rendered = 0;
        queued = 0;
        drawing = false;
        // Availability is checked once per frame, never for every particle billboard.
        collecting = MagicShaderCompatibility.shaderPackActive()
                && MagicParticleShader.available();
    }

    static boolean drawing() { return drawing; }

    /** @return false when the caller must keep its exact vanilla safety path. */
    static boolean enqueue(MagicMistRenderLayer layer, class_287 builder,
            class_8251 sorter, boolean celestial) {
        // Refuses when collection is off, a replay is running, the shadow pass is being rendered,
        // or every slot is taken.
        if (!collecting || drawing || MagicShaderCompatibility.shadowPass()
                || queued == MAX_BATCHES) return false;
        // Nothing was built: the batch is handled without queueing.
        if (!builder.method_22893()) return true;
        builder.method_49904(sorter);
        class_287.class_7433 meshData = builder.method_43575();
        // No mesh data: drop only this batch.
        if (meshData == null) return true;
        // queued is the next free slot, because slots fill in order from 0.
        Batch batch = BATCHES[queued];
        if (batch == null) BATCHES[queued] = batch = new Batch();
        batch.layer = layer;
        batch.celestial = celestial;
        // Matrices are captured now because by the time finishWorld runs, the render system holds
        // different transforms.
        batch.modelView.set(RenderSystem.getModelViewMatrix());
        batch.projection.set(RenderSystem.getProjectionMatrix());
        batch.fogStart = RenderSystem.getShaderFogStart();
        batch.fogEnd = RenderSystem.getShaderFogEnd();
        System.arraycopy(RenderSystem.getShaderFogColor(), 0, batch.fogColor, 0, 4);
        // The buffer is unbound in the finally block even if the upload throws. queued is then not
        // incremented, so the slot is simply overwritten next time.
        batch.vertices.method_1353();
        try { batch.vertices.method_1352(meshData); }
        finally { class_291.method_1354(); }
        queued++;
        return true;
    }

    public static void finishWorld() {
        RenderSystem.assertOnRenderThread();
        collecting = false;
        if (queued == 0) return;
        // The fog values current after the world are saved so they can be restored once every
        // batch has drawn with its own fog.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        float[] fogColor = RenderSystem.getShaderFogColor().clone();
        drawing = true;
        try {
            // Celestial batches first, then the others, each with the fog captured when queued.
            for (int pass = 0; pass < 2; pass++) for (int i = 0; i < queued; i++) {
                Batch batch = BATCHES[i];
                if (batch.celestial != (pass == 0)) continue;
                RenderSystem.setShaderFogStart(batch.fogStart);
                RenderSystem.setShaderFogEnd(batch.fogEnd);
                RenderSystem.setShaderFogColor(batch.fogColor[0], batch.fogColor[1],
                        batch.fogColor[2], batch.fogColor[3]);
                // The finally block unbinds the buffer and clears the layer state even if the draw
                // throws; rendered counts only completed draws.
                try {
                    batch.layer.method_23516();
                    batch.vertices.method_1353();
                    batch.vertices.method_34427(batch.modelView, batch.projection,
                            MagicParticleShader.shader());
                    rendered++;
                } finally {
                    class_291.method_1354();
                    batch.layer.method_23518();
                }
            }
            frames++;
        } finally {
            // Resetting here means a draw that throws does not cause stale batches to be replayed
            // next frame.
            queued = 0;
            drawing = false;
            // Restore the fog state from before the deferred draws.
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderFogColor(fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
        }
    }

    /**
     * Teardown: closes every slot's buffer and empties the pool, so the next enqueue allocates new
     * batches.
     */
    public static void clear() {
        RenderSystem.assertOnRenderThread();
        rendered = 0;
        queued = 0;
        drawing = false;
        collecting = false;
        for (int i = 0; i < BATCHES.length; i++) {
            if (BATCHES[i] != null) BATCHES[i].vertices.close();
            BATCHES[i] = null;
        }
    }

    /**
     * Reflects the last finishWorld until the next beginFrame resets it.
     */
    public static int renderedBatches() { return rendered; }
    public static int pendingBatches() { return queued; }
    public static long renderedFrames() { return frames; }
}
