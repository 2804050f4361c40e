/*
 * Collects every shaman spirit's geometry for a frame into two static buffers, one for the opaque
 * material layer and one for the mist layer, and draws them once after entities. register hooks
 * frame start to reset the buffers and admission counters, the after-entities event to flush, and
 * disconnect to discard. Callers check admit or admitProjection before drawing a spirit, then
 * write into vertices or materialVertices, which start their buffer lazily on first use in a
 * frame.
 */
package fr.renrenix.rp.client.render.shaman;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.client.magic.visual.MagicMistRenderLayer;
import fr.renrenix.rp.client.magic.visual.MagicShaderCompatibility;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_4588;

/** Per-frame vertex batches shared by every shaman spirit: an opaque material batch and a translucent mist batch. */
public final class ShamanSpiritRenderBatch {
    /**
     * Texture atlas for the mist layer.
     */
    private static final class_2960 ATLAS = new class_2960("renrenix_rp", "textures/magic/particles/spell_particles.png");
    /** Atlas for the opaque material layer. */
    public static final class_2960 MATERIAL_ATLAS = new class_2960("renrenix_rp", "textures/entity/shaman/elemental_materials.png");
    /**
     * Initial capacity of each buffer; each buffer is begun at most once between resets.
     */
    private static final class_287 VERTICES = new class_287(256 * 1024);
    private static final class_287 MATERIAL_VERTICES = new class_287(256 * 1024);
    /**
     * True from the first vertices call until the next flush or discard.
     */
    private static boolean building;
    private static boolean materialBuilding;
    private static boolean registered;
    private static int accepted;
    private static int localProjections;

    private ShamanSpiritRenderBatch() {}

    public static void register() {
        // Idempotent, so repeated calls never register the listeners twice.
        if (registered) return;
        registered = true;
        WorldRenderEvents.START.register(context -> {
            // During a shadow pass the current batches and counters are left untouched.
            if (!MagicShaderCompatibility.shadowPass()) {
                discard();
                accepted = 0;
                localProjections = 0;
            }
        });
        WorldRenderEvents.AFTER_ENTITIES.register(context -> flush());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> discard());
    }

    /** Admits at most twenty-six spirits per frame. */
    public static boolean admit() {
        // The 27th request in a frame and every later one are refused until START resets the
        // count.
        if (accepted >= 26) return false;
        accepted++;
        return true;
    }

    /**
     * Local projections have their own limit of six per frame;
     * other projections count against {@link #admit()}.
     */
    public static boolean admitProjection(boolean local) {
        // Non-local projections share the 26-spirit limit.
        if (!local) return admit();
        if (localProjections >= 6) return false;
        localProjections++;
        return true;
    }

    public static class_4588 vertices() {
        // The buffer is begun with the mist layer's settings only on the first call; later calls
        // append to it.
        if (!building) {
            class_1921 layer = MagicMistRenderLayer.forAtlas(ATLAS);
            VERTICES.method_1328(layer.method_23033(), layer.method_23031());
            building = true;
        }
        return VERTICES;
    }

    /** Material batch; flushed before the mist batch. */
    public static class_4588 materialVertices() {
        if (!materialBuilding) {
            class_1921 layer = ShamanSpiritMaterialLayer.forAtlas(MATERIAL_ATLAS);
            MATERIAL_VERTICES.method_1328(layer.method_23033(), layer.method_23031());
            materialBuilding = true;
        }
        return MATERIAL_VERTICES;
    }

    public static void flush() {
        // With nothing built, or during a shadow pass, this returns without drawing or discarding.
        if ((!building && !materialBuilding) || MagicShaderCompatibility.shadowPass()) return;
        // The finally discard resets both buffers even if drawing throws.
        try {
            // Material is drawn before mist, so the translucent layer lands over the opaque
            // geometry.
            if (materialBuilding) {
                ShamanSpiritMaterialLayer.forAtlas(MATERIAL_ATLAS).method_23012(MATERIAL_VERTICES, RenderSystem.getVertexSorting());
            }
            if (building) {
                MagicMistRenderLayer.forAtlas(ATLAS).method_23012(VERTICES, RenderSystem.getVertexSorting());
            }
        } finally { discard(); }
    }

    private static void discard() {
        // The outer finally still resets the mist buffer if resetting the material buffer throws.
        try {
            if (materialBuilding) {
                // The flag is cleared before the buffer is touched, so a failure cannot leave a
                // stale building state.
                materialBuilding = false;
                // A buffer still building is ended and its result released, and the buffer is
                // reset in either case.
                try { if (MATERIAL_VERTICES.method_22893()) MATERIAL_VERTICES.method_1326().method_43585(); }
                finally { MATERIAL_VERTICES.method_1343(); }
            }
        } finally {
            if (building) {
                building = false;
                try { if (VERTICES.method_22893()) VERTICES.method_1326().method_43585(); }
                finally { VERTICES.method_1343(); }
            }
        }
    }
}
