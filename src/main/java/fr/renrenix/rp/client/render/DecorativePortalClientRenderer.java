/*
 * Draws animated portal discs for the portal positions the server sends, after the rest of the
 * world has been rendered each frame. readSync replaces one immutable, volatile list of Portal
 * records in a single write. render reads that list once per frame, drops portals that are in
 * another world, out of range or outside the view frustum, and calls drawPortal for each one that
 * remains. drawPortal stacks vortex discs, spiral arms, rings, a rim volume and rune bands, all as
 * coloured quads in one shared vertex consumer. Mesh density and opacity fall with camera
 * distance, and opacity also falls at night.
 */
package fr.renrenix.rp.client.render;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;

import org.joml.Matrix4f;

/** Renders decorative portal geometry synced from the server. */
public final class DecorativePortalClientRenderer {
    /**
     * Per-frame draw cap. It is lower than the 256 entries readSync accepts, so later entries in
     * the synced list are skipped once 128 portals have been drawn.
     */
    private static final int MAX_RENDERED_PORTALS = 128;
    private static final org.joml.Quaternionf ROTATION_Y_180 = net.minecraft.class_7833.field_40716.rotationDegrees(180F);
    /**
     * Dedicated consumer with its own class_287 backing, so portal quads are flushed separately
     * from the world's shared consumers in render's finally block.
     */
    private static final class_4597.class_4598 RENDER_CONSUMERS = class_4597.method_22991(new class_287(1048576));
    /**
     * Always replaced as a whole, never changed in place, so a reader holding a reference sees a
     * consistent list.
     */
    private static volatile List<Portal> portals = List.of();

    private DecorativePortalClientRenderer() {}

    public static void register() {
        WorldRenderEvents.LAST.register(DecorativePortalClientRenderer::render);
    }

    /**
     * Drops every portal, so nothing draws until the next readSync.
     */
    public static void clear() { portals = List.of(); }

    /**
     * The read order (count, id, world, x, y, z, radius, pitch, yaw, roll, visibility) is the wire
     * format and must match the sender exactly, or every later field is misread.
     */
    public static void readSync(class_2540 buf) {
        // A negative count becomes 0 and a count above 256 is capped. Any entries past 256 are
        // left unread in the buffer.
        int count = Math.min(256, Math.max(0, buf.method_10816()));
        List<Portal> updated = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            String id = buf.method_10800(32);
            class_2960 world = class_2960.method_12829(buf.method_10800(128));
            updated.add(new Portal(world, buf.readDouble(), buf.readDouble(), buf.readDouble(),
                Math.max(1F, Math.min(48F, buf.readFloat())),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                Math.max(32, Math.min(2048, buf.method_10816())),
                id.hashCode()));
        }
        // One volatile write publishes the new list, so render sees either the old list or the new
        // one, never a half-built one.
        portals = List.copyOf(updated);
    }

    private static void render(WorldRenderContext context) {
        // The volatile field is read once, so a readSync during this frame cannot change the list
        // being iterated.
        List<Portal> snapshot = portals;
        if (context.world() == null || context.camera() == null || snapshot.isEmpty()) return;

        class_2960 currentWorld = context.world().method_27983().method_29177();
        class_243 camera = context.camera().method_19326();
        class_4604 frustum = context.frustum();
        class_4587 matrices = context.matrixStack();
        class_4588 vertices = null;
        double seconds = 0.0D;
        float night = 0f;
        int rendered = 0;
        try {
            for (Portal portal : snapshot) {
                // Returning here still runs the finally block, so any started drawing is closed.
                if (rendered >= MAX_RENDERED_PORTALS) return;
                if (!currentWorld.equals(portal.world)) continue;
                double offsetX = portal.x - camera.field_1352;
                double offsetY = portal.y - camera.field_1351;
                double offsetZ = portal.z - camera.field_1350;
                double distanceSquared = offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ;
                if (distanceSquared > portal.visibilityDistanceSquared) continue;
                // Frustum culling uses the precomputed cube around the portal and is skipped when
                // the context gives no frustum.
                if (frustum != null && !frustum.method_23093(portal.renderBounds)) continue;
                double distance = Math.sqrt(distanceSquared);
                // Setup runs only for the first visible portal. Frames with nothing to draw never
                // touch the matrix stack or the consumer, and the finally block checks the same
                // null test.
                if (vertices == null) {
                    seconds = System.nanoTime() / 1_000_000_000D;
                    night = nightStrength(context.world().method_8532());
                    vertices = RENDER_CONSUMERS.getBuffer(class_1921.method_23593());
                    matrices.method_22903();
                    // The camera offset is applied once, so each portal can then be translated by
                    // its absolute world position.
                    matrices.method_22904(-camera.field_1352, -camera.field_1351, -camera.field_1350);
                }
                // The fade band is 16% of the visibility distance, held between 12 and 48.
                // Example: distance 200 gives a 32-block band, full opacity up to 168 blocks, and
                // visibility 0.5 at 184 blocks.
                double fadeLength = Math.min(48D, Math.max(12D, portal.visibilityDistance * 0.16D));
                float visibility = distance <= portal.visibilityDistance - fadeLength
                    ? 1F
                    : (float) ((portal.visibilityDistance - distance) / fadeLength);
                visibility = Math.max(0F, Math.min(1F, visibility));
                // Full night multiplies opacity by 0.42. At night strength 0.5 the factor is 0.71.
                visibility *= 1F - night * 0.58F;
                int detail = detailLevel(distance, portal.radius);

                matrices.method_22903();
                matrices.method_22904(portal.x, portal.y, portal.z);
                // The rotations are applied in yaw, pitch, roll order, whatever order the record
                // lists them in.
                matrices.method_22907(portal.yawRotation);
                matrices.method_22907(portal.pitchRotation);
                matrices.method_22907(portal.rollRotation);
                drawPortal(matrices, vertices, portal.radius, (float) seconds, visibility, portal.phaseSeed, detail);
                matrices.method_22909();
                rendered++;
            }
        } finally {
            if (vertices != null) {
                // This matches the method_22903 at the camera offset, and only then does
                // method_22993 run on the dedicated consumer. If the pair were unbalanced, the
                // matrix stack would leak between frames.
                matrices.method_22909();
                RENDER_CONSUMERS.method_22993();
            }
        }
    }

    private static void drawPortal(class_4587 matrices, class_4588 vertices, float radius, float time, float visibility, int seed, int detail) {
        // The pulse swings between 0.967 and 1.003, and the seed shifts its phase so nearby
        // portals do not breathe in step.
        float pulse = 0.985F + (float) Math.sin(time * 1.35D + seed * 0.01D) * 0.018F;
        float animatedRadius = radius * pulse;
        // The thickness is 3.5% of the radius, held between 0.08 and 0.22. Radius 4 gives 0.14,
        // radius 1 gives 0.08, and radius 10 gives 0.22.
        float depth = Math.max(0.08F, Math.min(0.22F, animatedRadius * 0.035F));

        matrices.method_22903();
        matrices.method_46416(0F, 0F, depth * 0.5F);
        matrices.method_22907(net.minecraft.class_7833.field_40718.rotationDegrees(time * 3.5F + (seed % 360)));
        drawVortexDisk(matrices.method_23760().method_23761(), vertices, animatedRadius, time, visibility, seed, detail);
        matrices.method_22909();

        // The back disc is turned 180 degrees and spins the opposite way with negated time and a
        // different seed, so the two faces are not mirror copies.
        matrices.method_22903();
        matrices.method_46416(0F, 0F, -depth * 0.5F);
        matrices.method_22907(ROTATION_Y_180);
        matrices.method_22907(net.minecraft.class_7833.field_40718.rotationDegrees(-time * 3.5F - (seed % 360)));
        drawVortexDisk(matrices.method_23760().method_23761(), vertices, animatedRadius, -time, visibility, seed ^ 0x5a5a, detail);
        matrices.method_22909();

        Matrix4f matrix = matrices.method_23760().method_23761();
        int circleSegments = circleSegments(detail);
        drawRing(matrix, vertices, animatedRadius * 1.01F, animatedRadius * 0.055F, depth * 0.52F, 0.96F, 0.42F, 0.80F, 0.42F * visibility, circleSegments);
        drawRing(matrix, vertices, animatedRadius * 1.075F, animatedRadius * 0.025F, depth * 0.55F, 1.00F, 0.75F, 0.24F, 0.52F * visibility, circleSegments);
        drawRing(matrix, vertices, animatedRadius * 1.125F, animatedRadius * 0.018F, depth * 0.58F, 0.55F, 0.25F, 0.92F, 0.30F * visibility, circleSegments);
        drawRing(matrix, vertices, animatedRadius * 1.01F, animatedRadius * 0.055F, -depth * 0.52F, 0.96F, 0.42F, 0.80F, 0.42F * visibility, circleSegments);
        drawRing(matrix, vertices, animatedRadius * 1.075F, animatedRadius * 0.025F, -depth * 0.55F, 1.00F, 0.75F, 0.24F, 0.52F * visibility, circleSegments);
        drawRing(matrix, vertices, animatedRadius * 1.125F, animatedRadius * 0.018F, -depth * 0.58F, 0.55F, 0.25F, 0.92F, 0.30F * visibility, circleSegments);
        drawRimVolume(matrix, vertices, animatedRadius, depth, visibility, time, circleSegments);

        matrices.method_22903();
        matrices.method_46416(0F, 0F, depth * 0.6F);
        matrices.method_22907(net.minecraft.class_7833.field_40718.rotationDegrees(-time * 8F));
        drawRunes(matrices.method_23760().method_23761(), vertices, animatedRadius * 1.16F, animatedRadius * 0.05F, visibility, seed, detail);
        matrices.method_22909();

        // The back rune band mirrors the front one with reversed spin and another seed, which
        // changes which rune slots are skipped.
        matrices.method_22903();
        matrices.method_46416(0F, 0F, -depth * 0.6F);
        matrices.method_22907(ROTATION_Y_180);
        matrices.method_22907(net.minecraft.class_7833.field_40718.rotationDegrees(time * 8F));
        drawRunes(matrices.method_23760().method_23761(), vertices, animatedRadius * 1.16F, animatedRadius * 0.05F, visibility, seed ^ 0x2222, detail);
        matrices.method_22909();
    }

    /**
     * Builds a hollow band between 0.96 and 1.13 of the radius. Each segment adds an outer wall, a
     * shorter inner wall and front and back caps, all taking their colour from a pulse between
     * 0.44 and 1.0 that travels around the rim five times per turn.
     */
    private static void drawRimVolume(Matrix4f matrix, class_4588 vertices, float radius, float depth, float visibility, float time, int segments) {
        float outer = radius * 1.13F;
        float inner = radius * 0.96F;
        float halfDepth = depth * 0.55F;
        for (int index = 0; index < segments; index++) {
            double a0 = Math.PI * 2D * index / segments;
            double a1 = Math.PI * 2D * (index + 1) / segments;
            float pulse = 0.72F + 0.28F * (float) Math.sin(a0 * 5.0D - time * 1.4D);
            float red = 0.72F + pulse * 0.25F;
            float green = 0.16F + pulse * 0.32F;
            float blue = 0.62F + (1F - pulse) * 0.28F;
            float alpha = (0.10F + pulse * 0.16F) * visibility;
            cylinderFace(vertices, matrix, outer, a0, a1, -halfDepth, halfDepth, red, green, blue, alpha);
            // The inner wall and the back cap take their angles as a1, a0, so their vertex order
            // is the reverse of the outer wall and the front cap.
            cylinderFace(vertices, matrix, inner, a1, a0, -halfDepth * 0.72F, halfDepth * 0.72F, 0.90F, 0.27F, 0.82F, alpha * 0.72F);
            radialFace(vertices, matrix, inner, outer, a0, a1, halfDepth, 1F, 0.68F, 0.25F, alpha * 0.64F);
            radialFace(vertices, matrix, inner, outer, a1, a0, -halfDepth, 0.66F, 0.22F, 0.92F, alpha * 0.64F);
        }
    }

    /**
     * One quad on a cylinder of the given radius, spanning angles a0 to a1 and heights z0 to z1.
     */
    private static void cylinderFace(class_4588 vertices, Matrix4f matrix, float radius,
                                     double a0, double a1, float z0, float z1, float red, float green, float blue, float alpha) {
        float x0 = (float) Math.cos(a0) * radius;
        float y0 = (float) Math.sin(a0) * radius;
        float x1 = (float) Math.cos(a1) * radius;
        float y1 = (float) Math.sin(a1) * radius;
        vertex(vertices, matrix, x0, y0, z0, red, green, blue, alpha);
        vertex(vertices, matrix, x1, y1, z0, red, green, blue, alpha);
        vertex(vertices, matrix, x1, y1, z1, red, green, blue, alpha);
        vertex(vertices, matrix, x0, y0, z1, red, green, blue, alpha);
    }

    /**
     * One flat annular sector at height z, from the inner to the outer radius between the two
     * angles.
     */
    private static void radialFace(class_4588 vertices, Matrix4f matrix, float inner, float outer,
                                   double a0, double a1, float z, float red, float green, float blue, float alpha) {
        vertex(vertices, matrix, (float) Math.cos(a0) * inner, (float) Math.sin(a0) * inner, z, red, green, blue, alpha);
        vertex(vertices, matrix, (float) Math.cos(a1) * inner, (float) Math.sin(a1) * inner, z, red, green, blue, alpha);
        vertex(vertices, matrix, (float) Math.cos(a1) * outer, (float) Math.sin(a1) * outer, z, red, green, blue, alpha);
        vertex(vertices, matrix, (float) Math.cos(a0) * outer, (float) Math.sin(a0) * outer, z, red, green, blue, alpha);
    }

    /**
     * Fills the disc with rings times segments quads, then overlays five spiral arms. Example:
     * detail 2 gives 12 rings of 64 quads, or 768 quads.
     */
    private static void drawVortexDisk(Matrix4f matrix, class_4588 vertices, float radius, float time, float visibility, int seed, int detail) {
        int rings = vortexRings(detail);
        int segments = vortexSegments(detail);
        for (int ring = 0; ring < rings; ring++) {
            // In ring 0 the inner radius is 0, so its quads close into a fan at the centre.
            float inner = radius * ring / rings;
            float outer = radius * (ring + 1) / rings;
            float radial = (ring + 0.5F) / rings;
            for (int segment = 0; segment < segments; segment++) {
                double a0 = Math.PI * 2D * segment / segments;
                double a1 = Math.PI * 2D * (segment + 1) / segments;
                float wave0 = 0.5F + 0.5F * (float) Math.sin(a0 * 3.0D - time * 1.8D + radial * 8.0D + seed * 0.003D);
                float wave1 = 0.5F + 0.5F * (float) Math.sin(a1 * 3.0D - time * 1.8D + radial * 8.0D + seed * 0.003D);
                float red0 = 0.32F + wave0 * 0.48F + radial * 0.08F;
                float green0 = 0.025F + wave0 * 0.12F;
                float blue0 = 0.48F + (1F - wave0) * 0.40F;
                float red1 = 0.32F + wave1 * 0.48F + radial * 0.08F;
                float green1 = 0.025F + wave1 * 0.12F;
                float blue1 = 0.48F + (1F - wave1) * 0.40F;
                // Opacity is highest at the centre. At detail 2, ring 0 gives about 0.157 and the
                // outer ring about 0.098, before visibility is applied.
                float alpha = (0.095F + (1F - radial) * 0.065F) * visibility;
                // The ripple along z is at most 0.9% of the radius. That stays below the spiral's
                // 2.8% lift, so the arms sit above the disc surface.
                float z0 = (float) Math.sin(a0 * 2D + time + ring) * radius * 0.009F;
                float z1 = (float) Math.sin(a1 * 2D + time + ring) * radius * 0.009F;
                vertex(vertices, matrix, (float) Math.cos(a0) * inner, (float) Math.sin(a0) * inner, z0, red0, green0, blue0, alpha);
                vertex(vertices, matrix, (float) Math.cos(a1) * inner, (float) Math.sin(a1) * inner, z1, red1, green1, blue1, alpha);
                vertex(vertices, matrix, (float) Math.cos(a1) * outer, (float) Math.sin(a1) * outer, z1, red1, green1, blue1, alpha);
                vertex(vertices, matrix, (float) Math.cos(a0) * outer, (float) Math.sin(a0) * outer, z0, red0, green0, blue0, alpha);
            }
        }

        for (int arm = 0; arm < 5; arm++) {
            // Arms 0 and 3 use the first colour set in drawSpiral, and the others use the second.
            boolean gold = arm == 0 || arm == 3;
            drawSpiral(matrix, vertices, radius, time, arm, gold, visibility, detail);
        }
    }

    /**
     * A strip of quads running from 10% to 92% of the radius. Its angle unwinds by 5.4 radians
     * from the inner end to the outer end and rotates with time.
     */
    private static void drawSpiral(Matrix4f matrix, class_4588 vertices, float radius, float time, int arm, boolean gold, float visibility, int detail) {
        int steps = spiralSteps(detail);
        float width = Math.max(0.025F, radius * 0.022F);
        for (int step = 0; step < steps; step++) {
            float t0 = step / (float) steps;
            float t1 = (step + 1) / (float) steps;
            float r0 = radius * (0.10F + t0 * 0.82F);
            float r1 = radius * (0.10F + t1 * 0.82F);
            double base = arm * Math.PI * 2D / 5.0D;
            double a0 = base + (1D - t0) * 5.4D - time * 0.65D;
            double a1 = base + (1D - t1) * 5.4D - time * 0.65D;
            float x0 = (float) Math.cos(a0) * r0;
            float y0 = (float) Math.sin(a0) * r0;
            float x1 = (float) Math.cos(a1) * r1;
            float y1 = (float) Math.sin(a1) * r1;
            // The 0.001 floor keeps the perpendicular offset finite when two consecutive points
            // coincide.
            float length = Math.max(0.001F, (float) Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0)));
            // (px, py) is the segment direction turned 90 degrees and scaled to the half-width, so
            // each quad's width stays the same whatever its direction.
            float px = -(y1 - y0) / length * width;
            float py = (x1 - x0) / length * width;
            float alpha = (0.26F + (1F - t0) * 0.22F) * visibility;
            float red = gold ? 1.0F : 0.98F;
            float green = gold ? 0.69F : 0.22F;
            float blue = gold ? 0.20F : 0.80F;
            float z = radius * 0.028F;
            vertex(vertices, matrix, x0 - px, y0 - py, z, red, green, blue, alpha);
            vertex(vertices, matrix, x0 + px, y0 + py, z, red, green, blue, alpha);
            // The far edge of each quad is drawn at 94% opacity, which fades the strip slightly
            // along its length.
            vertex(vertices, matrix, x1 + px, y1 + py, z, red, green, blue, alpha * 0.94F);
            vertex(vertices, matrix, x1 - px, y1 - py, z, red, green, blue, alpha * 0.94F);
        }
    }

    private static void drawRunes(Matrix4f matrix, class_4588 vertices, float radius, float size, float visibility, int seed, int detail) {
        int count = runeCount(detail);
        for (int index = 0; index < count; index++) {
            // floorMod keeps the result in 0..2 for negative seeds such as hashCode values.
            // Example: 16 slots with seed 0 skip 1, 4, 7, 10 and 13, leaving 11 runes.
            if (Math.floorMod(index + seed, 3) == 1) continue;
            double angle = Math.PI * 2D * index / count;
            float x = (float) Math.cos(angle) * radius;
            float y = (float) Math.sin(angle) * radius;
            float tangentX = -(float) Math.sin(angle) * size;
            float tangentY = (float) Math.cos(angle) * size;
            float radialX = (float) Math.cos(angle) * size * 0.65F;
            float radialY = (float) Math.sin(angle) * size * 0.65F;
            float alpha = 0.65F * visibility;
            // Each rune is a quad centred on the circle, with a half-width of size along the
            // tangent and a half-height of 0.65 times size along the radius. Its inner edge and
            // outer edge take different colours and opacities.
            vertex(vertices, matrix, x - tangentX - radialX, y - tangentY - radialY, 0.08F, 1.0F, 0.76F, 0.28F, alpha);
            vertex(vertices, matrix, x + tangentX - radialX, y + tangentY - radialY, 0.08F, 1.0F, 0.76F, 0.28F, alpha);
            vertex(vertices, matrix, x + tangentX + radialX, y + tangentY + radialY, 0.08F, 0.88F, 0.30F, 0.78F, alpha * 0.72F);
            vertex(vertices, matrix, x - tangentX + radialX, y - tangentY + radialY, 0.08F, 0.88F, 0.30F, 0.78F, alpha * 0.72F);
        }
    }

    /**
     * An annulus from radius minus width to radius plus width, built from segments quads at a
     * fixed z.
     */
    private static void drawRing(Matrix4f matrix, class_4588 vertices, float radius, float width, float z,
                                 float red, float green, float blue, float alpha, int segments) {
        float inner = radius - width;
        float outer = radius + width;
        for (int index = 0; index < segments; index++) {
            double a0 = Math.PI * 2D * index / segments;
            double a1 = Math.PI * 2D * (index + 1) / segments;
            vertex(vertices, matrix, (float) Math.cos(a0) * inner, (float) Math.sin(a0) * inner, z, red, green, blue, alpha);
            vertex(vertices, matrix, (float) Math.cos(a1) * inner, (float) Math.sin(a1) * inner, z, red, green, blue, alpha);
            vertex(vertices, matrix, (float) Math.cos(a1) * outer, (float) Math.sin(a1) * outer, z, red, green, blue, alpha);
            vertex(vertices, matrix, (float) Math.cos(a0) * outer, (float) Math.sin(a0) * outer, z, red, green, blue, alpha);
        }
    }

    // Mesh detail drops with camera distance, with thresholds scaled by the portal radius.
    static int detailLevel(double distance, float radius) {
        if (distance <= Math.max(96.0D, radius * 10.0D)) return 2;
        if (distance <= Math.max(256.0D, radius * 24.0D)) return 1;
        return 0;
    }

    /**
     * Each helper maps detail 2 or higher, detail 1, and anything lower, including negative
     * values, to the high, middle and low counts.
     */
    static int circleSegments(int detail) { return detail >= 2 ? 72 : detail == 1 ? 48 : 24; }
    static int vortexSegments(int detail) { return detail >= 2 ? 64 : detail == 1 ? 40 : 24; }
    static int vortexRings(int detail) { return detail >= 2 ? 12 : detail == 1 ? 8 : 5; }
    static int spiralSteps(int detail) { return detail >= 2 ? 30 : detail == 1 ? 20 : 12; }
    static int runeCount(int detail) { return detail >= 2 ? 16 : detail == 1 ? 12 : 8; }

    /**
     * Alpha is clamped to 0..1 here, so every caller can scale opacity freely.
     */
    private static void vertex(class_4588 vertices, Matrix4f matrix, float x, float y, float z,
                               float red, float green, float blue, float alpha) {
        vertices.method_22918(matrix, x, y, z)
            .method_22915(red, green, blue, Math.max(0F, Math.min(1F, alpha)))
            .method_1344();
    }

    private static float nightStrength(long timeOfDay) {
        // floorMod wraps any day count and negative times into 0..23999.
        long time = Math.floorMod(timeOfDay, 24000L);
        if (time < 11500L) return 0F;
        // The value rises linearly from 11500 to 13500. Example: 12500 gives 0.5. It falls again
        // between 22500 and 23900, so 23200 gives 0.5.
        if (time < 13500L) return (time - 11500L) / 2000F;
        if (time < 22500L) return 1F;
        if (time < 23900L) return 1F - (time - 22500L) / 1400F;
        return 0F;
    }

    /**
     * The derived fields are computed once per sync in the constructor below, so render only does
     * comparisons per frame.
     */
    private record Portal(class_2960 world, double x, double y, double z, float radius,
                          org.joml.Quaternionf pitchRotation,
                          org.joml.Quaternionf yawRotation,
                          org.joml.Quaternionf rollRotation,
                          int visibilityDistance,
                          int phaseSeed, double visibilityDistanceSquared,
                          class_238 renderBounds) {
        /**
         * Degree angles become quaternions here, and the squared distance is computed in double.
         */
        private Portal(class_2960 world, double x, double y, double z, float radius,
                       float pitch, float yaw, float roll,
                       int visibilityDistance, int phaseSeed) {
            this(world, x, y, z, radius,
                net.minecraft.class_7833.field_40714.rotationDegrees(pitch),
                net.minecraft.class_7833.field_40716.rotationDegrees(yaw),
                net.minecraft.class_7833.field_40718.rotationDegrees(roll),
                visibilityDistance,
                phaseSeed, (double) visibilityDistance * visibilityDistance,
                renderBounds(x, y, z, radius));
        }

        private static class_238 renderBounds(double x, double y, double z, float radius) {
            // The cube's half-side is 1.3 times the radius plus 0.25, which reaches past the rune
            // band at about 1.16 times the radius in any orientation. Example: radius 10 gives
            // 13.25.
            double extent = radius * 1.3D + 0.25D;
            return new class_238(
                x - extent, y - extent, z - extent,
                x + extent, y + extent, z + extent);
        }
    }
}
