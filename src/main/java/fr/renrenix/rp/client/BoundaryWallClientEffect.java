/*
 * Plays a timed reaction after trigger: the FOV zooms in and back out, the screen goes black and
 * then clears, and a warning banner fades in and out near the bottom. All three read one shared
 * start time, with Long.MIN_VALUE meaning idle. The HUD callback draws the blackout and banner and
 * returns to idle once the message time has passed. adjustFov scales whatever FOV its caller
 * passes in.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.client.font.RenrenixTextRenderer;
import fr.renrenix.rp.client.ui.RenrenixUi;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

public final class BoundaryWallClientEffect {
    /**
     * Phase lengths in milliseconds after trigger. The message runs longest, so clearing at its
     * end comes after the zoom and blackout have already finished.
     */
    static final long ZOOM_DURATION_MS = 1_300L;
    static final long BLACKOUT_DURATION_MS = 1_850L;
    static final long MESSAGE_DURATION_MS = 2_850L;
    static final int MAX_BLACKOUT_ALPHA = 244;

    private static long startedAt = Long.MIN_VALUE;

    private BoundaryWallClientEffect() {}

    public static void register() {
        HudRenderCallback.EVENT.register((context, tickDelta) -> render(context));
    }

    public static void trigger() {
        startedAt = class_156.method_658();
    }

    public static void clear() {
        startedAt = Long.MIN_VALUE;
    }

    public static double adjustFov(double vanillaFov) {
        if (startedAt == Long.MIN_VALUE) return vanillaFov;
        long elapsed = Math.max(0L, class_156.method_658() - startedAt);
        if (elapsed >= ZOOM_DURATION_MS) return vanillaFov;
        return vanillaFov * zoomMultiplier(elapsed);
    }

    /**
     * The phases are 170 ms easing from 1.0 to 0.48, then 350 ms of one full sine wave of ±0.025,
     * then 780 ms easing back to 1.0. Together they make exactly ZOOM_DURATION_MS. At 345 ms the
     * sine argument is π, so the result is 0.48.
     */
    static double zoomMultiplier(long elapsedMillis) {
        double elapsed = Math.max(0L, elapsedMillis);
        if (elapsed >= ZOOM_DURATION_MS) return 1.0;
        // Zoom in to 0.48x vanilla FOV, pulse briefly, then ease back out.
        if (elapsed < 170.0) {
            return 1.0 - 0.52 * smooth(elapsed / 170.0);
        }
        if (elapsed < 520.0) {
            double pulse = Math.sin((elapsed - 170.0) / 350.0 * Math.PI * 2.0) * 0.025;
            return 0.48 + pulse;
        }
        return 0.48 + 0.52 * smooth((elapsed - 520.0) / 780.0);
    }

    /**
     * Alpha stays at 244 for 720 ms, then eases down over 1130 ms to reach 0 at 1850 ms. At 1285
     * ms, release is smooth(0.5) = 0.5, giving 122.
     */
    static int blackoutAlpha(long elapsedMillis) {
        long elapsed = Math.max(0L, elapsedMillis);
        if (elapsed >= BLACKOUT_DURATION_MS) return 0;
        if (elapsed < 720L) return MAX_BLACKOUT_ALPHA;
        double release = smooth((elapsed - 720.0) / 1_130.0);
        return class_3532.method_15340((int) Math.round(MAX_BLACKOUT_ALPHA * (1.0 - release)), 0, MAX_BLACKOUT_ALPHA);
    }

    private static double smooth(double value) {
        double clamped = class_3532.method_15350(value, 0.0, 1.0);
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    private static void render(class_332 context) {
        class_310 client = class_310.method_1551();
        // While the start time is set but this frame is skipped, the timer keeps running. A
        // skipped stretch therefore shortens the visible effect instead of delaying it.
        if (startedAt == Long.MIN_VALUE || client.field_1724 == null || client.field_1690.field_1842) return;

        long elapsed = Math.max(0L, class_156.method_658() - startedAt);
        // This is the only place that returns to idle automatically. adjustFov does not depend on
        // it, because it ignores the start time after 1300 ms.
        if (elapsed >= MESSAGE_DURATION_MS) {
            clear();
            return;
        }

        // Banner alpha rises over the first 120 ms and falls over the last 420 ms. At 2640 ms,
        // disappear is 210/420 = 0.5.
        float appear = class_3532.method_15363(elapsed / 120.0f, 0.0f, 1.0f);
        float disappear = class_3532.method_15363((MESSAGE_DURATION_MS - elapsed) / 420.0f, 0.0f, 1.0f);
        float alpha = Math.min(appear, disappear);
        int screenWidth = context.method_51421();
        int screenHeight = context.method_51443();

        int blackout = blackoutAlpha(elapsed);
        if (blackout > 0) {
            // Shifting puts the alpha in the top byte over black RGB, so 244 becomes 0xF4000000.
            context.method_25294(0, 0, screenWidth, screenHeight, blackout << 24);
        }

        // Warning banner near the bottom of the screen.
        WarningLayout layout = warningLayout(client.field_1772, screenWidth, screenHeight);
        int width = layout.width();
        int height = layout.height();
        int x = layout.x();
        int y = layout.y();
        int background = withAlpha(0xFF160715, Math.round(225.0f * alpha));
        int border = withAlpha(0xFFFF5B68, Math.round(255.0f * alpha));
        int text = withAlpha(0xFFFFE7C2, Math.round(255.0f * alpha));

        // The shadow is offset 3 and 4 pixels and drawn first, so the banner covers all but its
        // lower-right edge.
        RenrenixUi.roundedFill(context, x + 3, y + 4, width, height, 5, withAlpha(0xFF000000, Math.round(125.0f * alpha)));
        RenrenixUi.roundedFill(context, x, y, width, height, 5, background);
        RenrenixUi.roundedBorder(context, x, y, width, height, 5, border);
        context.method_25294(x + 8, y + 4, x + 11, y + height - 4, border);
        context.method_25294(x + width - 11, y + 4, x + width - 8, y + height - 4, border);
        RenrenixTextRenderer.drawWrappedCentered(
                context,
                client.field_1772,
                "Vous vous arr\u00eatez : ces contr\u00e9es ne semblent pas s\u00fbres. Vous rebroussez chemin.",
                screenWidth / 2,
                y + 6,
                width - 34,
                height - 10,
                text,
                true);
    }

    /**
     * Width is the measured text plus 44, clamped between 190 and screen width minus 28; the
     * minimum wins on very narrow screens. Text wraps at width minus 34, the same width render
     * passes. The banner sits 90 pixels above the bottom but never closer than 16 to the top.
     */
    static WarningLayout warningLayout(class_327 renderer, int screenWidth, int screenHeight) {
        int measuredText = RenrenixTextRenderer.logicalWidth(
                renderer,
                "Vous vous arr\u00eatez : ces contr\u00e9es ne semblent pas s\u00fbres. Vous rebroussez chemin.",
                RenrenixTextRenderer.Size.FIELD);
        int width = Math.max(190, Math.min(screenWidth - 28, measuredText + 44));
        int wrappedLines = RenrenixTextRenderer.wrappedLineCount(
                renderer,
                "Vous vous arr\u00eatez : ces contr\u00e9es ne semblent pas s\u00fbres. Vous rebroussez chemin.",
                width - 34,
                Integer.MAX_VALUE);
        int completeHeight = RenrenixTextRenderer.wrappedHeight(
                renderer,
                "Vous vous arr\u00eatez : ces contr\u00e9es ne semblent pas s\u00fbres. Vous rebroussez chemin.",
                width - 34,
                Integer.MAX_VALUE);
        int height = warningHeight(wrappedLines, completeHeight);
        return new WarningLayout(
                (screenWidth - width) / 2,
                Math.max(16, screenHeight - 90),
                width,
                height,
                wrappedLines);
    }

    /**
     * On two lines with 18 pixels of text, the result is max(min(43, 40), 28) = 40. Taller wrapped
     * text always wins over the 43-pixel cap.
     */
    static int warningHeight(int wrappedLines, int completeHeight) {
        return Math.max(Math.min(43, 20 + wrappedLines * 10), completeHeight + 10);
    }

    record WarningLayout(int x, int y, int width, int height, int lines) {}

    private static int withAlpha(int color, int alpha) {
        return (class_3532.method_15340(alpha, 0, 255) << 24) | (color & 0x00FF_FFFF);
    }
}
