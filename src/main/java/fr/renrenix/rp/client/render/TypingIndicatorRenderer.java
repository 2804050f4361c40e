/*
 * Draws an animated row of dots above each nearby player whom TypingIndicatorClientState reports
 * as typing. register() hooks render onto Fabric's WorldRenderEvents.LAST once. Each call picks
 * one of three dot frames from the wall clock and shifts the matrix stack by the negative camera
 * position. It then skips players that fail the typing, method_31481, method_5756 or 10-block
 * distance checks, or whose ray from the camera to a point above the head hits something. Every
 * remaining player gets its own pushed, scaled pose for drawing. The package-private helpers
 * expose the frame choice and both filters as plain functions.
 */
package fr.renrenix.rp.client.render;

import fr.renrenix.rp.client.TypingIndicatorClientState;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3959;
import net.minecraft.class_4587;
import net.minecraft.class_742;

public final class TypingIndicatorRenderer {
    static final double MAX_DISTANCE_BLOCKS = 10.0;
    /**
     * Squared so it can be compared with a squared distance without a square root: 10 blocks gives
     * 100.
     */
    private static final double MAX_DISTANCE_SQUARED = MAX_DISTANCE_BLOCKS * MAX_DISTANCE_BLOCKS;
    /**
     * Each frame shows for 550 ms, so the three frames cycle every 1650 ms.
     */
    static final long FRAME_MILLIS = 550L;
    static final float DOT_SCALE = 0.022f;
    static final int TRANSPARENT_BACKGROUND = 0;

    /**
     * Guards register() so the render callback is added at most once.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    /**
     * frameIndex cycles through these in array order, so the dot count grows from one to three and
     * then starts over.
     */
    private static final class_2561[] DOT_FRAMES = {
        class_2561.method_43470("."),
        class_2561.method_43470(".  ."),
        class_2561.method_43470(".  .  .")
    };

    private TypingIndicatorRenderer() {
    }

    public static void register() {
        // Only the first caller flips the flag and registers, even under concurrent calls; every
        // later call returns here.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }

        WorldRenderEvents.LAST.register(TypingIndicatorRenderer::render);
    }

    private static void render(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || context.world() == null || context.camera() == null || context.consumers() == null) {
            return;
        }

        class_243 cameraPos = context.camera().method_19326();
        class_327 textRenderer = client.field_1772;
        // The time is read once per render call, so every player shows the same frame in a given
        // pass.
        class_2561 currentDots = DOT_FRAMES[frameIndex(System.currentTimeMillis())];
        // Negative half the text width centers the dots on the head point: a width of 12 gives
        // textX = -6.
        float textX = -textRenderer.method_27525(currentDots) / 2f;
        class_4587 matrices = context.matrixStack();

        matrices.method_22903();
        // After this translation, world coordinates pushed below end up relative to the camera.
        matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
        // The finally block pops the push above even if drawing one player throws, keeping the
        // shared matrix stack balanced.
        try {
            for (class_742 player : context.world().method_18456()) {
                // The typing lookup runs first, so most players are rejected before the distance
                // is computed.
                if (!TypingIndicatorClientState.isTyping(player.method_5667())
                    || player.method_31481()
                    || player.method_5756(client.field_1724)
                    || !isWithinRenderDistance(player.method_5858(client.field_1724))) {
                    continue;
                }

                // The position is interpolated with tickDelta, so the dots move smoothly between
                // ticks instead of jumping.
                class_243 interpolatedPos = player.method_30950(context.tickDelta());
                // The anchor sits method_17682() plus 0.48 blocks above the interpolated position.
                class_243 headPos = interpolatedPos.method_1031(0.0, player.method_17682() + 0.48, 0.0);
                class_239 obstruction = context.world().method_17742(new class_3959(
                    cameraPos,
                    headPos,
                    class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348,
                    client.field_1724
                ));
                // Any hit type other than field_1333 counts as blocked, and the player is skipped.
                if (!isLineOfSightClear(obstruction.method_17783())) {
                    continue;
                }

                matrices.method_22903();
                matrices.method_22904(headPos.field_1352, headPos.field_1351, headPos.field_1350);
                matrices.method_22907(client.method_1561().method_24197());
                // X and Y are negated and Z is not, which mirrors the text's two axes while
                // shrinking it to 0.022 of its size.
                matrices.method_22905(-DOT_SCALE, -DOT_SCALE, DOT_SCALE);
                textRenderer.method_30882(
                    currentDots,
                    textX,
                    0f,
                    0xCCDCCDA8,
                    false,
                    matrices.method_23760().method_23761(),
                    context.consumers(),
                    class_327.class_6415.field_33993,
                    TRANSPARENT_BACKGROUND,
                    15728880
                );
                // Pops the per-player push; the outer push is popped in the finally block.
                matrices.method_22909();
            }
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Example: nowMillis = 1200 gives 1200 / 550 = 2, so index 2 and the three-dot frame.
     */
    static String animatedDots(long nowMillis) {
        return DOT_FRAMES[frameIndex(nowMillis)].getString();
    }

    static boolean isWithinRenderDistance(double squaredDistance) {
        // NaN or infinite distances are rejected. The bound is inclusive, so exactly 100 (10
        // blocks) still passes.
        return Double.isFinite(squaredDistance) && squaredDistance <= MAX_DISTANCE_SQUARED;
    }

    static boolean isLineOfSightClear(class_239.class_240 hitType) {
        return hitType == class_239.class_240.field_1333;
    }

    private static int frameIndex(long nowMillis) {
        // floorMod keeps the index in 0..2 even for negative times: -600 / 550 = -1, and
        // floorMod(-1, 3) = 2.
        return Math.floorMod(nowMillis / FRAME_MILLIS, DOT_FRAMES.length);
    }
}
