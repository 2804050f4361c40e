/*
 * Draws the paladin ultimate spells and their beams once per frame, after translucent world
 * rendering. Every quad goes into one shared static buffer, which is drawn with a single mist
 * layer bound to the light atlas. render filters and sorts the client's states and beams, then
 * builds a PaladinUltimateGeometry for each one. Its callback sends quads to emit, which starts
 * the buffer on first use and writes four vertices through vertex. One quad counter, shared by the
 * spell and beam passes, caps each frame at 8192 quads. discard closes an unfinished buffer at the
 * start and end of every frame and on disconnect.
 */
package fr.renrenix.rp.client.magic.paladin;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.client.RenrenixHudConfig;
import fr.renrenix.rp.client.magic.visual.MagicMistRenderLayer;
import fr.renrenix.rp.client.magic.visual.MagicShaderCompatibility;
import fr.renrenix.rp.magic.visual.paladin.PaladinUltimatePayload;
import fr.renrenix.rp.magic.visual.paladin.PaladinUltimateVisualPolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_7833;

import org.joml.Vector3f;

/** Rendu des sorts ultimes du paladin et de leurs rayons. */
public final class PaladinUltimateRenderer {
    private static final class_2960 LIGHT = new class_2960("renrenix_rp",
            "textures/magic/particles/spell_particles.png");

    /**
     * One buffer reused every frame for all quads; lightsBuilding tells whether it has been
     * started since the last discard.
     */
    private static final class_287 LIGHTS = new class_287(1_048_576);
    /**
     * Set by the first quad that reaches the buffer in a frame, so a frame with no quads never
     * starts the buffer and skips the draw call.
     */
    private static boolean lightsBuilding;
    /**
     * Guards register so repeated calls don't add the render and disconnect listeners twice.
     */
    private static boolean registered;
    /**
     * Counts quads requested this frame, including ones later dropped for a bad sprite index, so
     * those still use up the 8192 budget.
     */
    private static int quads;

    private PaladinUltimateRenderer() {
    }

    public static void register() {
        if (registered)
            return;
        registered = true;
        WorldRenderEvents.AFTER_TRANSLUCENT.register(PaladinUltimateRenderer::render);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> discard());
    }

    private static void render(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        // Nothing is drawn without a world, a player or a matrix stack, or during a shader shadow
        // pass.
        if (client.field_1687 == null || client.field_1724 == null || context.matrixStack() == null
                || MagicShaderCompatibility.shadowPass())
            return;
        // Clears a buffer left by an earlier frame that threw before drawing, then resets the quad
        // budget.
        discard();
        quads = 0;
        class_243 camera = context.camera().method_19326();
        // Camera right and up axes in world space, from rotating unit X and Y by the camera
        // rotation; they orient quads toward the viewer.
        Vector3f worldRight = new Vector3f(1, 0, 0).rotate(context.camera().method_23767());
        Vector3f worldUp = new Vector3f(0, 1, 0).rotate(context.camera().method_23767());
        class_4587 matrices = context.matrixStack();
        matrices.method_22903();
        // Translating by minus the camera position lets all later positions be given in world
        // coordinates.
        matrices.method_22904(-camera.field_1352, -camera.field_1351, -camera.field_1350);
        try {
            // The client's states are copied so they can be filtered and trimmed here. A state is
            // dropped when it fails the distance policy, when its opacity is at most 0.002, or
            // when the frustum rejects a box built from its center (40 for cathedrale_sacree, 54
            // otherwise, plus a vertical 45). A null frustum culls nothing.
            List<PaladinUltimateClient.State> ordered = new ArrayList<>(PaladinUltimateClient.states());
            ordered.removeIf(state -> {
                PaladinUltimatePayload p = state.payload();
                if (!PaladinUltimateVisualPolicy.distance(p.center().method_1025(camera)))
                    return true;
                double age = state.age(client.field_1687.method_8510(), context.tickDelta());
                if (PaladinUltimateVisualPolicy.opacity(p.spellId(), age, p.durationTicks()) <= 0.002)
                    return true;
                boolean cathedral = "cathedrale_sacree".equals(p.spellId());
                class_238 box = new class_238(p.center(), p.center())
                        .method_1014(cathedral ? 40.0 : 54.0).method_1012(0, 45, 0);
                return context.frustum() != null && !context.frustum().method_23093(box);
            });
            // Nearest first, then at most four are kept; with six visible states the two farthest
            // are cut.
            ordered.sort(Comparator.comparingDouble(state -> state.payload().center().method_1025(camera)));
            if (ordered.size() > 4)
                ordered.subList(4, ordered.size()).clear();

            List<PaladinUltimateClient.Beam> visibleBeams = new ArrayList<>(PaladinUltimateClient.beams());
            visibleBeams.removeIf(beam -> {
                class_243 from = beam.payload().center();
                class_243 to = beam.payload().beamTarget();
                // Beam age in ticks since receipt, with the partial tick; e.g. received at 100,
                // now 105 with delta 0.5 gives 5.5. Beams only live strictly between 0 and 12, are
                // judged by their nearer endpoint, and are culled by a box spanning both endpoints
                // grown by 3.
                double age = client.field_1687.method_8510() - beam.receivedAt() + context.tickDelta();
                return age <= 0 || age >= 12.0
                        || !PaladinUltimateVisualPolicy.distance(Math.min(from.method_1025(camera),
                                to.method_1025(camera)))
                        || context.frustum() != null && !context.frustum().method_23093(new class_238(from, to).method_1014(3));
            });
            // Beams sorted by their nearer endpoint and capped at 48, so the farthest are the ones
            // cut.
            visibleBeams.sort(Comparator.comparingDouble(beam -> Math.min(
                    beam.payload().center().method_1025(camera),
                    beam.payload().beamTarget().method_1025(camera))));
            if (visibleBeams.size() > 48)
                visibleBeams.subList(48, visibleBeams.size()).clear();

            for (PaladinUltimateClient.State state : ordered) {
                PaladinUltimatePayload packet = state.payload();
                double distance = packet.center().method_1025(camera);
                boolean cathedral = "cathedrale_sacree".equals(packet.spellId());
                double age = state.age(client.field_1687.method_8510(), context.tickDelta());
                double opacity = PaladinUltimateVisualPolicy.opacity(packet.spellId(), age, packet.durationTicks());
                class_243 look = packet.look();
                // Look turned a quarter turn in the horizontal plane as (z, 0, -x); look (0,0,1)
                // gives right (1,0,0).
                class_243 right = new class_243(look.field_1350, 0, -look.field_1352);
                // Camera axes are expressed in the spell's own frame, because the geometry below
                // is drawn after the matrix is rotated to face look.
                PaladinUltimateGeometry.Point geometryRight = local(worldRight, right, look);
                PaladinUltimateGeometry.Point geometryUp = local(worldUp, right, look);
                // Detail depends on the configured quality, this spell's distance, and how many
                // spells and beams share the scene.
                int detail = PaladinUltimateGeometry.sceneDetail(
                        RenrenixHudConfig.get().magicVisualQuality, distance, ordered.size(), visibleBeams.size());
                // Each spell gets its own matrix entry, closed in finally so a throw inside the
                // geometry cannot unbalance the stack.
                matrices.method_22903();
                try {
                    matrices.method_22904(packet.center().field_1352, packet.center().field_1351, packet.center().field_1350);
                    // Rotation angle is atan2(x, z) of look; look (1,0,0) gives π/2.
                    matrices.method_22907(class_7833.field_40716.rotation((float) Math.atan2(look.field_1352, look.field_1350)));
                    PaladinUltimateGeometry geometry = new PaladinUltimateGeometry(
                            (sprite, a, b, c, d, rgb, alpha) -> emit(matrices, sprite, a, b, c, d, rgb, alpha),
                            age, opacity, detail, geometryRight, geometryUp);
                    if (cathedral)
                        geometry.cathedral();
                    else
                        geometry.judgement();
                } finally {
                    matrices.method_22909();
                }
            }
            // Beam detail is clamped to 0 or 1, then forced to 0 when every beam at its allowance
            // would overrun the remaining budget; e.g. 8000 quads used and 10 beams at 30 each
            // gives 300 > 192, so detail drops to 0.
            int beamDetail = Math.max(0, Math.min(1, RenrenixHudConfig.get().magicVisualQuality));
            if (visibleBeams.size() * PaladinUltimateGeometry.beamQuadAllowance(beamDetail)
                    > 8192 - quads)
                beamDetail = 0;
            for (PaladinUltimateClient.Beam beam : visibleBeams) {
                class_243 from = beam.payload().center();
                class_243 to = beam.payload().beamTarget();
                double age = client.field_1687.method_8510() - beam.receivedAt() + context.tickDelta();
                // Beams are drawn without any per-spell rotation, so they take the world-space
                // camera axes and full opacity. Their detail is the lower of beamDetail and a
                // single-item scene detail at the nearer endpoint.
                PaladinUltimateGeometry geometry = new PaladinUltimateGeometry(
                        (sprite, a, b, c, d, rgb, alpha) -> emit(matrices, sprite, a, b, c, d, rgb, alpha),
                        age, 1, Math.min(beamDetail, PaladinUltimateGeometry.sceneDetail(
                                beamDetail, Math.min(from.method_1025(camera), to.method_1025(camera)), 1, 0)),
                        point(worldRight), point(worldUp));
                // Progress is age / 12; e.g. age 5.5 gives about 0.46.
                geometry.beam(point(from), point(to), age / 12.0);
            }
            // The single draw happens only if some quad reached the buffer, and it uses the
            // current vertex sorting.
            if (lightsBuilding)
                MagicMistRenderLayer.forAtlas(LIGHT).method_23012(LIGHTS,
                        RenderSystem.getVertexSorting());
        } finally {
            // Nested finally blocks make the matrix entry opened at the start close even if
            // discard throws; discard also resets lightsBuilding for the next frame.
            try {
                discard();
            } finally {
                matrices.method_22909();
            }
        }
    }

    private static void emit(class_4587 matrices, int sprite, PaladinUltimateGeometry.Point a,
            PaladinUltimateGeometry.Point b, PaladinUltimateGeometry.Point c,
            PaladinUltimateGeometry.Point d, int color, double alpha) {
        // Quads past the 8192 budget or with alpha under 0.002 are dropped before counting; valid
        // ones with a sprite outside 0..15 are counted but not written.
        if (quads >= 8192 || alpha < 0.002)
            return;
        quads++;
        if (sprite < 0 || sprite > 15)
            return;
        // The buffer is started lazily with the mist layer's settings on the first written quad of
        // the frame.
        if (!lightsBuilding) {
            class_1921 layer = MagicMistRenderLayer.forAtlas(LIGHT);
            LIGHTS.method_1328(layer.method_23033(), layer.method_23031());
            lightsBuilding = true;
        }
        class_4588 out = LIGHTS;
        // Atlas de 4x4 sprites de 64 px, avec une marge d'un demi-pixel.
        float u0 = (sprite % 4 * 64 + 0.5F) / 256.0F;
        float u1 = ((sprite % 4 + 1) * 64 - 0.5F) / 256.0F;
        // e.g. sprite 6 is column 2, row 1: u0 ≈ 128.5/256, u1 ≈ 191.5/256, v0 ≈ 64.5/256, v1 ≈
        // 127.5/256.
        float v0 = (sprite / 4 * 64 + 0.5F) / 256.0F;
        float v1 = (sprite / 4 + 1) * 64 - 0.5F;
        v1 /= 256.0F;
        // The normal is the cross product of (b − a) and (c − a), so the a, b, c order decides
        // which way the quad faces.
        PaladinUltimateGeometry.Point normal = b.add(a.scale(-1))
                .cross(c.add(a.scale(-1))).normalize();
        // Edge a-b takes the v1 row and edge c-d the v0 row of the sprite.
        vertex(out, matrices, a, u0, v1, color, alpha, normal);
        vertex(out, matrices, b, u1, v1, color, alpha, normal);
        vertex(out, matrices, c, u1, v0, color, alpha, normal);
        vertex(out, matrices, d, u0, v0, color, alpha, normal);
    }

    /**
     * Color channels come from bits 16–23, 8–15 and 0–7. Alpha is clamped to 0..0.92 before
     * scaling, so 1.0 becomes 234 and any negative value becomes 0.
     */
    private static void vertex(class_4588 out, class_4587 matrices, PaladinUltimateGeometry.Point position,
            float u, float v, int color, double alpha, PaladinUltimateGeometry.Point normal) {
        class_4587.class_4665 pose = matrices.method_23760();
        out.method_22918(pose.method_23761(), (float) position.x(), (float) position.y(),
                        (float) position.z())
                .method_1336(color >>> 16 & 0xff, color >>> 8 & 0xff, color & 0xff,
                        (int) (Math.max(0, Math.min(0.92, alpha)) * 255))
                .method_22913(u, v).method_22922(class_4608.field_21444).method_22916(0x00f000f0)
                .method_23763(pose.method_23762(), (float) normal.x(), (float) normal.y(), (float) normal.z())
                .method_1344();
    }

    /**
     * Projects a world vector into the spell frame: x along right and z along look using only
     * their horizontal parts, with y unchanged. With look (0,0,1) and right (1,0,0), world (1,0,0)
     * stays (1,0,0).
     */
    private static PaladinUltimateGeometry.Point local(Vector3f world, class_243 right, class_243 look) {
        return new PaladinUltimateGeometry.Point(
                world.x * right.field_1352 + world.z * right.field_1350,
                world.y,
                world.x * look.field_1352 + world.z * look.field_1350);
    }

    private static PaladinUltimateGeometry.Point point(class_243 vector) {
        return new PaladinUltimateGeometry.Point(vector.field_1352, vector.field_1351, vector.field_1350);
    }

    private static PaladinUltimateGeometry.Point point(Vector3f vector) {
        return new PaladinUltimateGeometry.Point(vector.x, vector.y, vector.z);
    }

    /**
     * Acts only when a buffer was started, and clears the flag first so a throwing cleanup cannot
     * leave it set. If method_22893 reports content, the built result is taken and method_43585 is
     * called on it; method_1343 runs in every case.
     */
    private static void discard() {
        if (!lightsBuilding)
            return;
        lightsBuilding = false;
        try {
            if (LIGHTS.method_22893())
                LIGHTS.method_1326().method_43585();
        } finally {
            LIGHTS.method_1343();
        }
    }
}
