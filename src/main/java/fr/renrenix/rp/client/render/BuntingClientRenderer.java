/*
 * Draws bunting ropes between block positions received from the server, and keeps vanilla leashes
 * in line with the same rules. readSync decodes a link list, drops invalid entries and hands an
 * immutable snapshot to client.execute, which swaps the volatile links field and purges vanilla
 * leashes at once. Each world render pass walks the current snapshot, filters links by world,
 * loaded chunks, length and camera distance, and draws each remaining link as a sagging two-ribbon
 * rope into a private buffer. Neither drawing nor the timed purge happens until register has
 * hooked the events.
 */
package fr.renrenix.rp.client.render;

import fr.renrenix.rp.data.LeashRules;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;

import org.joml.Matrix4f;

public final class BuntingClientRenderer {
    /**
     * Base rope colour as 0–255 channels; ropeVertex divides each channel by 255 and scales it by
     * a per-vertex shade.
     */
    private static final int ROPE_R = 118;
    private static final int ROPE_G = 82;
    private static final int ROPE_B = 50;

    /**
     * A link is skipped when its midpoint is farther than this from the camera. This distance also
     * scales the fading and thickening, which stop changing beyond it.
     */
    private static final double MAX_RENDER_DISTANCE = 256.0;
    private static final double MAX_RENDER_DISTANCE_SQUARED = MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE;
    /**
     * Caps the links drawn per frame; only links that pass every filter count toward it.
     */
    private static final int MAX_RENDERED_LINKS = 256;
    private static final int LEASH_CLEANUP_INTERVAL_TICKS = 100;

    /**
     * Private buffer of 65536 bytes, separate from the context's consumers and kept for every
     * frame.
     */
    private static final class_4597.class_4598 RENDER_CONSUMERS =
            class_4597.method_22991(
                    new class_287(65536));

    /**
     * Only ever replaced with an immutable list, so the render loop can iterate whichever snapshot
     * it read without locking. Volatile makes a newly assigned snapshot visible across threads.
     */
    private static volatile List<Link> links = List.of();

    /**
     * Counts client ticks between leash purges; it is only touched from the tick handler.
     */
    private static int leashCleanupTicks;

    private BuntingClientRenderer() {
    }

    public static void register() {
        BuntingClientEntityIndex.register();

        WorldRenderEvents.LAST.register(BuntingClientRenderer::render);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Pre-increment: on the 100th tick the counter reaches 100, resets to 0 and the purge
            // runs, so the purge fires once every 100 ticks.
            if (++leashCleanupTicks >= LEASH_CLEANUP_INTERVAL_TICKS) {
                leashCleanupTicks = 0;
                purgeInvalidVanillaLeashes(client);
            }
        });
    }

    /**
     * An empty list stops all bunting rendering until the next sync.
     */
    public static void clear() {
        links = List.of();
    }

    public static void readSync(class_2540 buf) {
        // Clamps the sent count to 0..2048. For example, -5 reads no entries, and 5000 reads only
        // the first 2048, leaving the rest unread in the buffer.
        int count = Math.min(2048,
                Math.max(
                        0,
                        buf.readInt()));

        List<Link> updated = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            int id = buf.readInt();
            String world = buf.method_19772();
            class_2338 from = buf.method_10811();
            class_2338 to = buf.method_10811();

            // Each entry is fully read before it is dropped, so the buffer stays aligned for the
            // next entry.
            if (world.isBlank() || !LeashRules.isValidLink(from, to)) {
                continue;
            }

            updated.add(
                    new Link(id, world, from, to)
            );
        }

        // Made immutable before it crosses to the client thread.
        List<Link> snapshot =
                List.copyOf(updated);

        class_310 client = class_310.method_1551();

        // The swap and the purge run together inside client.execute, so the purge already sees the
        // new links.
        client.execute(() -> {
            links = snapshot;
            purgeInvalidVanillaLeashes(client);
        });
    }

    /**
     * Detaches each leashed mob in the client world whose holder fails
     * LeashRules.isValidVanillaConnection. Does nothing while no world is loaded.
     */
    private static void purgeInvalidVanillaLeashes(
            class_310 client) {

        if (client.field_1687 == null) {
            return;
        }

        for (class_1308 mob : BuntingClientEntityIndex.loadedMobs(client.field_1687)) {
            if (!mob.method_5934()) {
                continue;
            }

            class_1297 holder = mob.method_5933();

            if (!LeashRules.isValidVanillaConnection(mob, holder)) {
                mob.method_5932(false, false);
            }
        }
    }

    private static void render(WorldRenderContext context) {
        // Skips the whole pass while this client field is set, and also while the context lacks a
        // world, consumers or camera.
        if (class_310.method_1551().field_1755 != null) {
            return;
        }

        if (context.world() == null || context.consumers() == null || context.camera() == null) {
            return;
        }

        // A link matches only when its world string equals this identifier text exactly.
        String world =
                context.world()
                        .method_27983()
                        .method_29177()
                        .toString();

        class_243 camera =
                context.camera().method_19326();

        class_4587 matrices =
                context.matrixStack();

        matrices.method_22903();

        try {
            // The camera position is subtracted once here, so the vertices below can be given in
            // absolute world coordinates.
            matrices.method_22904(
                    -camera.field_1352,
                    -camera.field_1351,
                    -camera.field_1350
            );

            class_4587.class_4665 entry =
                    matrices.method_23760();

            int renderedLinks = 0;

            for (Link link : links) {
                if (!link.world.equals(world)) {
                    continue;
                }

                if (!renderableInLoadedClientChunks(context.world(), link)) {
                    continue;
                }

                // Anchors sit at the block centre, 1.05 above its base: block (10, 64, 20) becomes
                // (10.5, 65.05, 20.5).
                double fromX = link.from.method_10263() + 0.5;
                double fromY = link.from.method_10264() + 1.05;
                double fromZ = link.from.method_10260() + 0.5;

                double toX = link.to.method_10263() + 0.5;
                double toY = link.to.method_10264() + 1.05;
                double toZ = link.to.method_10260() + 0.5;

                double linkDeltaX = toX - fromX;
                double linkDeltaY = toY - fromY;
                double linkDeltaZ = toZ - fromZ;

                double linkDistanceSquared =
                        linkDeltaX * linkDeltaX
                                + linkDeltaY * linkDeltaY
                                + linkDeltaZ * linkDeltaZ;

                // Links longer than 50 blocks are skipped. Comparing squared lengths against 2500
                // avoids a square root.
                if (linkDistanceSquared > 50.0 * 50.0) {
                    continue;
                }

                // Distance is measured from the link's midpoint, so a long link can still draw
                // even when one end lies beyond the limit.
                double cameraDeltaX = ((fromX + toX) * 0.5) - camera.field_1352;
                double cameraDeltaY = ((fromY + toY) * 0.5) - camera.field_1351;
                double cameraDeltaZ = ((fromZ + toZ) * 0.5) - camera.field_1350;

                double distanceSquared =
                        cameraDeltaX * cameraDeltaX
                                + cameraDeltaY * cameraDeltaY
                                + cameraDeltaZ * cameraDeltaZ;

                if (distanceSquared > MAX_RENDER_DISTANCE_SQUARED) {
                    continue;
                }

                // Checked after the filters, so rejected links never use up the cap. Once 256
                // links are drawn, the next link that passes the filters ends the loop.
                if (renderedLinks >= MAX_RENDERED_LINKS) {
                    break;
                }

                double cameraDistance =
                        Math.sqrt(distanceSquared);

                double distanceRatio =
                        Math.min(
                                1.0,
                                cameraDistance / MAX_RENDER_DISTANCE
                        );

                // Fades only slightly with distance. At 128 blocks the ratio is 0.5 and
                // round(17.5) = 18, giving 237; at 256 blocks or more, alpha stays at 220.
                int alpha =
                        255 - (int) Math.round(distanceRatio * 35.0);

                float thickness =
                        ropeThickness(cameraDistance);

                class_1921 leashLayer =
                        class_1921.method_23587();

                class_4588 vertices =
                        RENDER_CONSUMERS.getBuffer(leashLayer);

                drawSaggedRope(
                        entry,
                        vertices,
                        fromX,
                        fromY,
                        fromZ,
                        toX,
                        toY,
                        toZ,
                        linkDistanceSquared,
                        thickness,
                        alpha
                );

                // Each link's layer is passed back to the private consumer right after its
                // vertices, before the next link requests a buffer.
                RENDER_CONSUMERS.method_22994(leashLayer);

                renderedLinks++;
            }
        } finally {
            // Runs even if drawing throws, so the call paired with method_22903 above and the
            // final consumer call always happen.
            matrices.method_22909();
            RENDER_CONSUMERS.method_22993();
        }
    }

    private static boolean renderableInLoadedClientChunks(
            class_638 world,
            Link link
    ) {
        // Both ends must pass the world check and LeashRules' loaded-chunk test. A failure hides
        // the link for this frame but leaves it in the snapshot.
        return world.method_22340(link.from)
                && world.method_22340(link.to)
                && LeashRules.isAttachmentPointInLoadedChunk(world, link.from)
                && LeashRules.isAttachmentPointInLoadedChunk(world, link.to);
    }

    /**
     * Grows linearly from 0.055 at the camera to 0.160 at 256 blocks and stays there, so far ropes
     * are drawn wider; 128 blocks gives 0.1075.
     */
    private static float ropeThickness(double distance) {
        double distanceRatio =
                Math.min(
                        1.0,
                        distance / MAX_RENDER_DISTANCE
                );

        return (float) lerp(
                0.055,
                0.160,
                distanceRatio
        );
    }

    /**
     * Emits two passes of 25 point pairs each (24 segments), 100 vertices per link. The first pass
     * walks from start to end with the raised edge on one side; the second walks back with it on
     * the other side. The two ribbons therefore cross in an X along the rope, and the two passes
     * meet at the far end.
     */
    private static void drawSaggedRope(
            class_4587.class_4665 entry,
            class_4588 vertices,
            double fromX,
            double fromY,
            double fromZ,
            double toX,
            double toY,
            double toZ,
            double linkDistanceSquared,
            float thickness,
            int alpha
    ) {
        int segments = 24;

        double deltaX = toX - fromX;
        double deltaZ = toZ - fromZ;
        double horizontalLength = Math.sqrt((deltaX * deltaX) + (deltaZ * deltaZ));

        float sideX;
        float sideZ;

        // A nearly vertical link has no horizontal direction, so the side offset falls back to the
        // X axis.
        if (horizontalLength < 0.0001) {
            sideX = thickness * 0.5f;
            sideZ = 0.0f;
        } else {
            // Applied as (-sideX, +sideZ), the offset equals (-dz, dx) scaled by half the
            // thickness, which is perpendicular to the horizontal direction (dx, dz).
            sideX = (float) ((deltaZ / horizontalLength) * thickness * 0.5);
            sideZ = (float) ((deltaX / horizontalLength) * thickness * 0.5);
        }

        // Sag is 3.5% of the straight length, clamped to 0.06..0.32: a 4-block link sags 0.14, a
        // 1-block link 0.06 and a 20-block link 0.32.
        double sag = Math.min(0.32, Math.max(0.06, Math.sqrt(linkDistanceSquared) * 0.035));
        Matrix4f position = entry.method_23761();

        for (int i = 0; i <= segments; i++) {
            double t = (double) i / (double) segments;

            double pointX = lerp(fromX, toX, t);
            // sin(pi*t) is 0 at both anchors and 1 at t = 0.5, so the midpoint drops by the full
            // sag while the ends stay fixed.
            double pointY = lerp(fromY, toY, t) - Math.sin(Math.PI * t) * sag;
            double pointZ = lerp(fromZ, toZ, t);

            // Alternating 92 and 100 on even and odd points bands the raised edge; the lower edge
            // uses a fixed, darker 84.
            int shade = (i & 1) == 0
                    ? 92
                    : 100;

            ropeVertex(
                    vertices,
                    position,
                    pointX - sideX,
                    pointY + thickness,
                    pointZ + sideZ,
                    shade,
                    alpha
            );

            ropeVertex(
                    vertices,
                    position,
                    pointX + sideX,
                    pointY,
                    pointZ - sideZ,
                    84,
                    alpha
            );
        }

        // Walks back in reverse order with the raised edge on the other side. The shades 86/96 and
        // 78 keep this ribbon darker than the first.
        for (int i = segments; i >= 0; i--) {
            double t = (double) i / (double) segments;

            double pointX = lerp(fromX, toX, t);
            double pointY = lerp(fromY, toY, t) - Math.sin(Math.PI * t) * sag;
            double pointZ = lerp(fromZ, toZ, t);

            int shade = (i & 1) == 0
                    ? 86
                    : 96;

            ropeVertex(
                    vertices,
                    position,
                    pointX - sideX,
                    pointY,
                    pointZ + sideZ,
                    shade,
                    alpha
            );

            ropeVertex(
                    vertices,
                    position,
                    pointX + sideX,
                    pointY + thickness,
                    pointZ - sideZ,
                    78,
                    alpha
            );
        }
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static void ropeVertex(
            class_4588 vertices,
            Matrix4f position,
            double x,
            double y,
            double z,
            int brightness,
            int alpha
    ) {
        // Brightness is a percentage of the base colour: 92 turns red 118 into 118/255 × 0.92 ≈
        // 0.43.
        float lightFactor =
                brightness / 100.0f;

        vertices.method_22918(
                        position,
                        (float) x,
                        (float) y,
                        (float) z
                )
                .method_22915(
                        (ROPE_R / 255.0f) * lightFactor,
                        (ROPE_G / 255.0f) * lightFactor,
                        (ROPE_B / 255.0f) * lightFactor,
                        alpha / 255.0f
                )
                .method_22916(15728880)
                .method_1344();
    }

    /**
     * One synced link: the world identifier text and the two block positions it spans; id is
     * stored as read.
     */
    private record Link(
            int id,
            String world,
            class_2338 from,
            class_2338 to
    ) {
    }
}
