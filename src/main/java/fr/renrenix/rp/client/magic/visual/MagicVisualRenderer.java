/*
 * Draws magic projectile entities as camera-facing particle quads batched into two shared static
 * buffers, one for ordinary world effects and one for celestial rift shapes. register() wires this
 * renderer and three client events: the world-render start discards leftover buffers and resets
 * the frame budget and sprite count, after-translucent flushes both buffers, and disconnect clears
 * buffers and related caches. During a frame each entity render claims a share of the budget,
 * builds a Frame from the entity, and feeds rift-opening quads and then field particles into the
 * buffer its shape selects. Every one of these steps returns early during a shader shadow pass.
 */
package fr.renrenix.rp.client.magic.visual;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.client.RenrenixHudConfig;
import fr.renrenix.rp.magic.visual.MagicProjectileEntity;
import fr.renrenix.rp.magic.visual.MagicSpellPresentations;
import fr.renrenix.rp.magic.visual.MagicVisualPolicy;
import fr.renrenix.rp.magic.visual.MagicVisuals;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1044;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4066;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_897;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MagicVisualRenderer extends class_897<MagicProjectileEntity> {
    /**
     * Used both for the particle render layer and as the texture this renderer reports for every
     * entity.
     */
    public static final class_2960 PARTICLE_TEXTURE = new class_2960("renrenix_rp", "textures/magic/particles/spell_particles.png");
    /**
     * Shared by every entity rendered in a frame; reset at world-render start with the effective
     * quality and consumed by claim() in renderInto.
     */
    private static final MagicParticleBudget BUDGET = new MagicParticleBudget();
    /**
     * Begun lazily by WORLD_PARTICLES and flushed once per frame in drawParticles; 1 << 20 is
     * 1,048,576, passed as the buffer's initial size.
     */
    private static final class_287 PARTICLES = new class_287(1 << 20);
    /**
     * True from the first buffer request of a frame until the next discard; drawParticles and
     * discard read it to know whether PARTICLES holds an open build.
     */
    private static boolean particlesBuilding;
    // Begins the shared buffer lazily on the first request of a frame.
    private static final class_4597 WORLD_PARTICLES = layer -> {
        // Begin runs only once per frame with the first requested layer's method_23033 and
        // method_23031 values, so any later request in the same frame gets the buffer as already
        // begun.
        if (!particlesBuilding) {
            PARTICLES.method_1328(layer.method_23033(), layer.method_23031());
            particlesBuilding = true;
        }
        return PARTICLES;
    };
    /**
     * Same lazy scheme as PARTICLES but reserved for celestial rift shapes, which are drawn
     * separately with pushed-out fog.
     */
    private static final class_287 SKY_PARTICLES = new class_287(1 << 20);
    private static boolean skyParticlesBuilding;
    private static final class_4597 SKY = layer -> {
        if (!skyParticlesBuilding) {
            SKY_PARTICLES.method_1328(layer.method_23033(), layer.method_23031());
            skyParticlesBuilding = true;
        }
        return SKY_PARTICLES;
    };
    /**
     * Configured quality in 0..2, clamped by setQuality and capped again each frame by
     * effectiveQuality.
     */
    private static int quality = 2;
    /**
     * Quads emitted since the last world-render start, reset in the START handler.
     */
    private static int spritesThisFrame;

    public MagicVisualRenderer(class_5617.class_5618 context) {
        super(context); field_4673 = 0.0f;
    }

    /**
     * The configured quality is applied before any event is registered, so the first frame already
     * uses it.
     */
    public static void register() {
        setQuality(RenrenixHudConfig.get().magicVisualQuality);
        MagicParticleShader.register();
        EntityRendererRegistry.register(MagicVisuals.ENTITY, MagicVisualRenderer::new);
        MagicCastingPose.register();
        WorldRenderEvents.START.register(context -> {
            // Returning here keeps a shadow pass from discarding the main pass's open buffers or
            // resetting its budget mid-frame.
            if (MagicShaderCompatibility.shadowPass()) return;
            // Clears anything left open by a frame that never reached AFTER_TRANSLUCENT, so each
            // frame begins both buffers fresh.
            discardParticles();
            BUDGET.reset(effectiveQuality(class_310.method_1551()));
            spritesThisFrame = 0;
        });
        WorldRenderEvents.AFTER_TRANSLUCENT.register(context -> {
            if (!MagicShaderCompatibility.shadowPass()) drawParticles();
        });
        // Cleanup is queued through client.execute instead of running inline in the disconnect
        // callback.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
            discardParticles();
            MagicReadabilityParticles.clear();
            MagicShaderWorldPass.clear();
        }));
    }
    /**
     * Clamps into 0..2, e.g. 5 becomes 2 and -1 becomes 0.
     */
    public static void setQuality(int value) { quality = Math.max(0, Math.min(2, value)); }
    public static int quality() { return quality; }
    public static int spritesThisFrame() { return spritesThisFrame; }

    private static int effectiveQuality(class_310 client) {
        class_4066 mode = client.field_1690.method_42475().method_41753();
        // Caps the configured quality by the client option read above: field_18199 caps to 0,
        // field_18198 to 1, anything else to 2; e.g. quality 2 with field_18198 gives 1.
        int cap = mode == class_4066.field_18199 ? 0 : mode == class_4066.field_18198 ? 1 : 2;
        return Math.min(quality, cap);
    }

    /**
     * Builds the sprite id in the minecraft namespace; particleAtlas materials are looked up in
     * the texture registered as class_1059.field_17898, throwing if that is missing or of another
     * type, while others go through method_1549 for class_1059.field_5275.
     */
    public static class_1058 materialSprite(class_310 client, MagicElementalGeometry.Material material) {
        class_2960 id = new class_2960("minecraft", material.sprite);
        if (material.particleAtlas) {
            class_1044 texture = client.method_1531().method_4619(class_1059.field_17898);
            if (texture instanceof class_1059 atlas) {
                return atlas.method_4608(id);
            }
            throw new IllegalStateException("Particle atlas has not been loaded");
        }
        return client.method_1549(class_1059.field_5275).apply(id);
    }

    /**
     * Only hands the entity to EtherCameraShake.observe; no geometry is emitted here.
     */
    static void trail(MagicProjectileEntity entity) {
        EtherCameraShake.observe(entity);
    }

    @Override
    public void method_3936(MagicProjectileEntity entity, float yaw, float partial, class_4587 matrices,
                            class_4597 consumers, int worldLight) {
        // Writes into one of the two static buffers chosen by shape rather than the consumers
        // argument, so batching and flushing stay with drawParticles.
        renderInto(entity, yaw, partial, matrices,
                MagicVisualPolicy.celestialRift(entity.shape()) ? SKY : WORLD_PARTICLES, worldLight);
    }

    /**
     * Order matters: visibility is checked before readability particles are emitted, and detail,
     * progress and removal are checked before the budget is claimed, so hidden or finished
     * entities spend none of the frame's allowance.
     */
    public void renderInto(MagicProjectileEntity entity, float yaw, float partial, class_4587 matrices,
                           class_4597 consumers, int worldLight) {
        if (MagicShaderCompatibility.shadowPass()) return;
        class_310 client = class_310.method_1551();
        boolean bearerInvisible = false;
        // An attached projectile follows its bearer: the bearer is looked up by the attachedTo id
        // and its method_5767 result is passed to the visibility check; a missing bearer counts as
        // visible.
        if (entity.attachedTo() != null && client.field_1687 != null) {
            class_1657 bearer = client.field_1687.method_18470(entity.attachedTo());
            bearerInvisible = bearer != null && bearer.method_5767();
        }
        if (!MagicParticleVisibility.visible(entity.shape(), entity.attachedTo() != null, bearerInvisible)) return;
        MagicReadabilityParticles.emit(entity);
        class_243 camera = field_4676.field_4686.method_19326();
        int detail = MagicVisualPolicy.detail(entity.method_5707(camera), effectiveQuality(client), entity.shape());
        double progress = entity.progress(partial);
        // A negative detail, progress at or past 1.0, or a true method_31481 ends the render with
        // nothing drawn.
        if (detail < 0 || progress >= 1.0d || entity.method_31481()) return;
        int allowance = BUDGET.claim(entity.shape(), detail);
        // claim returns how many sprites this entity may emit; 0 means the budget for this shape
        // and detail is spent.
        if (allowance == 0) return;
        class_243 end = entity.endOffset();
        class_243 velocity = entity.method_18798();
        // Age is world time minus started plus partial, floored at 0, e.g. time 105, started 100,
        // partial 0.25 gives 5.25.
        MagicParticleField.Frame frame = new MagicParticleField.Frame(
                entity.shape(), entity.profile(), entity.radius(), point(end), point(velocity),
                Math.max(0.0f, entity.method_37908().method_8510() - entity.started() + partial), progress,
                entity.method_5667().getLeastSignificantBits(),
                MagicSpellPresentations.get(entity.spellId()), entity.spellId());
        // The camera rotation turns the unit axes into right, up and facing vectors, which
        // MagicParticleQuadGeometry uses to orient each particle quad.
        Quaternionf rotation = field_4676.method_24197();
        Vector3f right = new Vector3f(1.0f, 0.0f, 0.0f).rotate(rotation);
        Vector3f up = new Vector3f(0.0f, 1.0f, 0.0f).rotate(rotation);
        Vector3f normal = new Vector3f(0.0f, 0.0f, 1.0f).rotate(rotation);
        class_4587.class_4665 pose = matrices.method_23760();
        class_4588 vertices = consumers.getBuffer(MagicMistRenderLayer.forAtlas(PARTICLE_TEXTURE));
        MagicParticleField.Point cameraRight = new MagicParticleField.Point(right.x, right.y, right.z);
        MagicParticleField.Point cameraUp = new MagicParticleField.Point(up.x, up.y, up.z);
        MagicParticleField.Point cameraNormal = new MagicParticleField.Point(normal.x, normal.y, normal.z);
        MagicParticleTexture.Region core = MagicParticleTexture.region(MagicParticleField.Sprite.VOID_CORE);
        // Opening quads sample one texel at the center of the VOID_CORE region instead of spanning
        // it.
        float coreU = (core.u0() + core.u1()) * 0.5f;
        float coreV = (core.v0() + core.v1()) * 0.5f;
        // Fissure openings face +Z; every other shape's opening faces +Y.
        Vector3f openingNormal = "fissure".equals(frame.shape()) ? new Vector3f(0.0f, 0.0f, 1.0f) : new Vector3f(0.0f, 1.0f, 0.0f);
        // sample returns the number of quads it emitted, and that count is taken out of the
        // allowance before the field runs, e.g. allowance 100 with 12 opening quads leaves 88.
        int opening = MagicRiftOpeningGeometry.sample(frame, detail, allowance, q -> {
            // Each quad writes corners a, b, c, d in order, all at light 0xf000f0 whatever
            // worldLight is.
            for (MagicRiftOpeningGeometry.Vertex v : new MagicRiftOpeningGeometry.Vertex[] { q.a(), q.b(), q.c(), q.d() }) {
                vertex(vertices, pose, (float) v.position().x(), (float) v.position().y(), (float) v.position().z(),
                        coreU, coreV, v.color(), 0xf000f0, openingNormal);
            }
        });
        spritesThisFrame += opening;
        spritesThisFrame += MagicParticleField.sample(frame, detail, allowance - opening, p -> {
            MagicParticleField.Point[] corners = MagicParticleQuadGeometry.corners(p, cameraRight, cameraUp, cameraNormal);
            MagicParticleField.Point n = MagicParticleQuadGeometry.normal(p, cameraNormal);
            Vector3f particleNormal = new Vector3f((float) n.x(), (float) n.y(), (float) n.z());
            var region = MagicParticleTexture.region(p.sprite());
            // Pairs corners 0..3 with (u0,v1), (u1,v1), (u1,v0), (u0,v0), so the texture region
            // lands on the quad in corner order.
            float[] us = { region.u0(), region.u1(), region.u1(), region.u0() };
            float[] vs = { region.v1(), region.v1(), region.v0(), region.v0() };
            // Luminous particles use the fixed light 0xf000f0; others take the entity's
            // worldLight.
            int light = p.luminous() ? 0xf000f0 : worldLight;
            for (int i = 0; i < 4; i++) {
                vertex(vertices, pose, (float) corners[i].x(), (float) corners[i].y(), (float) corners[i].z(),
                        us[i], vs[i], p.color(), light, particleNormal);
            }
        });
    }

    /**
     * Flushes the sky buffer first, then the world buffer; the outer finally discards both even if
     * a draw throws, so the next frame never starts on a half-built buffer.
     */
    private static void drawParticles() {
        try {
            if (skyParticlesBuilding) {
                float fogStart = RenderSystem.getShaderFogStart();
                float fogEnd = RenderSystem.getShaderFogEnd();
                try {
                    // Fog is raised to at least 448 and 544 only for the celestial draw and
                    // restored in the finally, e.g. a fog end of 192 becomes 544 and then returns
                    // to 192.
                    RenderSystem.setShaderFogStart(Math.max(fogStart, 448.0f));
                    RenderSystem.setShaderFogEnd(Math.max(fogEnd, 544.0f));
                    MagicMistRenderLayer.drawCelestial(PARTICLE_TEXTURE, SKY_PARTICLES, RenderSystem.getVertexSorting());
                } finally {
                    RenderSystem.setShaderFogStart(fogStart);
                    RenderSystem.setShaderFogEnd(fogEnd);
                }
            }
            // The world buffer is drawn only if something requested it this frame.
            if (particlesBuilding) MagicMistRenderLayer.forAtlas(PARTICLE_TEXTURE).method_23012(PARTICLES, RenderSystem.getVertexSorting());
        } finally {
            discardParticles();
        }
    }

    /**
     * Nested finally blocks reset each flag and still attempt the sky discard when discarding
     * PARTICLES throws.
     */
    private static void discardParticles() {
        try {
            discard(PARTICLES, particlesBuilding);
        } finally {
            particlesBuilding = false;
            try {
                discard(SKY_PARTICLES, skyParticlesBuilding);
            } finally {
                skyParticlesBuilding = false;
            }
        }
    }

    /**
     * A buffer not begun this frame is left alone; otherwise, when method_22893 is true, the
     * method_1326 result goes through method_43585, and method_1343 runs in the finally either
     * way.
     */
    private static void discard(class_287 buffer, boolean building) {
        if (building) {
            try {
                if (buffer.method_22893()) buffer.method_1326().method_43585();
            } finally {
                buffer.method_1343();
            }
        }
    }

    /**
     * Copies field_1352, field_1351 and field_1350 into the Point in that order.
     */
    private static MagicParticleField.Point point(class_243 p) {
        return new MagicParticleField.Point(p.field_1352, p.field_1351, p.field_1350);
    }

    /**
     * Color is packed ARGB: 0x80FF4020 gives red 255, green 64, blue 32 and alpha 128, with >>>
     * keeping alpha unsigned. Overlay is the fixed class_4608.field_21444 and the normal passes
     * through the pose's method_23762 matrix.
     */
    private static void vertex(class_4588 vertices, class_4587.class_4665 pose, float x, float y, float z,
                               float u, float v, int color, int light, Vector3f normal) {
        vertices.method_22918(pose.method_23761(), x, y, z)
                .method_1336((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, color >>> 24)
                .method_22913(u, v).method_22922(class_4608.field_21444).method_22916(light)
                .method_23763(pose.method_23762(), normal.x, normal.y, normal.z).method_1344();
    }

    @Override public class_2960 method_3931(MagicProjectileEntity entity) { return PARTICLE_TEXTURE; }
}
