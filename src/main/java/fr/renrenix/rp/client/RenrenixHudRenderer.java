/*
 * Draws a custom HUD for the local player: two circular gauges for health and food with smoothed
 * fill and optional absorption and saturation bands, plus a horizontal stamina or oxygen bar with
 * a text label. register hooks render into the HUD callback once. On each frame, render checks
 * visibility and then calls renderVitals and renderResourceBar, which build their geometry through
 * drawGauge, drawRadialRing, drawFullRing and ShapeRenderer. Static fields carry the animated
 * values, the last frame time and the player they belong to. customRendererReady records whether
 * the last frame finished without a RuntimeException, so shouldReplaceVanillaHud falls back to the
 * vanilla HUD after one throws, and texture lookups share a presence cache that
 * invalidateTextureAvailabilityCache clears.
 */
package fr.renrenix.rp.client;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.client.font.CompactNativeText;
import fr.renrenix.rp.client.ui.ResourcePresenceCache;
import fr.renrenix.rp.client.ui.engine.render.ShapeRenderer;

import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1294;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_408;
import net.minecraft.class_490;
import net.minecraft.class_5250;
import net.minecraft.class_746;
import net.minecraft.class_757;

import org.joml.Matrix4f;

/**
 * Holds only static members and state; the private constructor blocks instances.
 */
public final class RenrenixHudRenderer {
    private static final class_2960 HEALTH_FRAME = texture("health_frame");
    private static final class_2960 HEALTH_ICON = texture("health_icon");
    private static final class_2960 FOOD_FRAME = texture("food_frame");
    private static final class_2960 FOOD_ICON = texture("food_icon");

    private static final int HEALTH_COLOR = 0xFFD94C56;
    private static final int FOOD_COLOR = 0xFFE09535;
    private static final int ABSORPTION_COLOR = 0xFFE6C45B;
    private static final int SATURATION_COLOR = 0xFFFFC85A;
    private static final int EMPTY_RING_COLOR = 0xF22A1C31;
    private static final int TEXT = 0xFFEADCA5;
    private static final int STAMINA_COLOR = 0xFFD19B46;
    private static final int OXYGEN_COLOR = 0xFF35B9E6;
    private static final int OXYGEN_HIGHLIGHT = 0xFF91E7FF;
    /**
     * Gauge edge length in pixels before config.scale is applied; the scaled value is then bounded
     * by MIN_GAUGE_SIZE and MAX_GAUGE_SIZE.
     */
    private static final int BASE_GAUGE_SIZE = 32;
    private static final int MIN_GAUGE_SIZE = 22;
    private static final int MAX_GAUGE_SIZE = 40;
    /**
     * Radii are fractions of the gauge size, not of its radius, so 0.5 would touch the edge; at
     * size 32 the progress band runs from radius 10.944 to 14.976 and the empty band from 11.008
     * to 15.936.
     */
    private static final float GAUGE_PROGRESS_OUTER = 0.468F;
    private static final float GAUGE_PROGRESS_INNER = 0.342F;
    private static final float GAUGE_EMPTY_OUTER = 0.498F;
    private static final float GAUGE_EMPTY_INNER = 0.344F;

    private static final int RESOURCE_FRAME_WIDTH = 144;
    private static final int RESOURCE_FRAME_HEIGHT = 8;
    /**
     * Segment budget for a full 360-degree sweep; partial arcs and small full rings use fewer.
     */
    private static final int RADIAL_SEGMENTS = 128;

    private static final ResourcePresenceCache<class_2960> TEXTURE_AVAILABILITY = new ResourcePresenceCache<>();

    /**
     * NaN means no value yet, which makes approach jump straight to the target on the next frame
     * instead of animating up from zero.
     */
    private static float displayedHealth = Float.NaN;
    private static float displayedFood = Float.NaN;
    /**
     * Zero means no previous frame, in which case interpolationFactor returns 1.
     */
    private static long lastRenderNanos;
    /**
     * Owner of the animated values; a different UUID resets them.
     */
    private static UUID renderedPlayer;
    private static boolean registered;
    /**
     * Set true only after a frame renders without a RuntimeException, and set false when one
     * throws; volatile so a read on another thread sees the latest write.
     */
    private static volatile boolean customRendererReady;
    /**
     * Limits logging to the first failure in an unbroken run of failures; a successful frame
     * clears it.
     */
    private static boolean renderFailureLogged;

    private RenrenixHudRenderer() {
    }

    /**
     * Synchronized and guarded by registered so repeated calls add the listener once. If
     * registration throws, registered stays false so a later call can retry, and the renderer is
     * marked not ready before the exception propagates.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        try {
            HudRenderCallback.EVENT.register((context, tickDelta) -> render(context));
            registered = true;
        } catch (RuntimeException exception) {
            customRendererReady = false;
            throw exception;
        }
    }

    /**
     * Runs on each HUD frame. Nothing is drawn when there is no player, when
     * client.field_1690.field_1842 is set, when the player is downed, when client.field_1755 is a
     * class_490, or when shouldRenderVitals refuses; these early returns leave customRendererReady
     * unchanged.
     */
    public static void render(class_332 context) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null
                || client.field_1690.field_1842
                || DeathClientState.isDowned()
                || client.field_1755 instanceof class_490
                || !shouldRenderVitals(player)) {
            return;
        }

        try {
            renderVitals(context, player);
            // While a class_408 screen is open the resource bar is hidden, unless
            // player.method_5869() holds, the same flag renderResourceBar treats as underwater.
            if (!(client.field_1755 instanceof class_408) || player.method_5869()) {
                renderResourceBar(context, client.field_1772, player);
            }

            customRendererReady = true;
            renderFailureLogged = false;
        } catch (RuntimeException exception) {
            customRendererReady = false;
            if (!renderFailureLogged) {
                renderFailureLogged = true;
                RenrenixRpMod.LOGGER.error("Impossible d'afficher le HUD circulaire; retour au HUD Minecraft", exception);
            }
        }
    }

    /**
     * True for a non-null player for whom neither method_7337 nor method_7325 holds; unlike
     * shouldRenderVitals, it ignores the config.
     */
    public static boolean usesRenrenixHud(class_746 player) {
        return player != null && !player.method_7337() && !player.method_7325();
    }

    public static boolean shouldRenderVitals(class_746 player) {
        if (player == null) {
            return false;
        }

        RenrenixHudConfig config = RenrenixHudConfig.get();
        // Passes the same two player flags as usesRenrenixHud, plus config.enabled.
        return RenrenixVitalGauge.shouldRender(player.method_7337(), player.method_7325(), config.enabled);
    }

    /**
     * Replacement needs a frame that has already succeeded, so the vanilla HUD stays in place
     * until render has completed once without throwing.
     */
    public static boolean shouldReplaceVanillaHud(class_746 player) {
        return usesRenrenixHud(player) && RenrenixHudConfig.get().enabled && registered && customRendererReady;
    }

    /**
     * Repeats the requested-size calculation from renderVitals so the chat offset follows the
     * gauge size; a change to one must be made in the other. Scale 1.0 requests 32; scale 1.5 asks
     * for 48, which is held at 40.
     */
    public static int chatVerticalOffset() {
        int requestedSize = class_3532.method_15340(Math.round(BASE_GAUGE_SIZE * RenrenixHudConfig.get().scale),
                MIN_GAUGE_SIZE, MAX_GAUGE_SIZE);
        return RenrenixHudLayout.chatVerticalOffset(requestedSize);
    }

    /**
     * Builds an identifier in the renrenix_rp namespace, for example
     * textures/gui/hud/health_icon.png.
     */
    private static class_2960 texture(String name) {
        return new class_2960("renrenix_rp", "textures/gui/hud/" + name + ".png");
    }

    /**
     * Computes target ratios, smooths them, lays out both gauges from one requested size and draws
     * them; the size and y of the health layout are used for food too.
     */
    private static void renderVitals(class_332 context, class_746 player) {
        RenrenixHudConfig config = RenrenixHudConfig.get();

        resetAnimationForNewPlayer(player);
        // A floor of 1 keeps the ratios and the absorption division finite when the reported
        // maximum is zero or below.
        float maximumHealth = Math.max(1.0F, player.method_6063());
        float healthRatio = RenrenixVitalGauge.ratio(player.method_6032(), maximumHealth);
        // Food is measured against a fixed maximum of 20.
        float foodRatio = RenrenixVitalGauge.ratio(player.method_7344().method_7586(), 20.0F);
        // Must come after resetAnimationForNewPlayer, because that reset zeroes lastRenderNanos
        // and so makes this frame's factor 1.
        float interpolation = interpolationFactor(config);

        displayedHealth = approach(displayedHealth, healthRatio, interpolation);
        displayedFood = approach(displayedFood, foodRatio, interpolation);

        int requestedSize = class_3532.method_15340(Math.round(BASE_GAUGE_SIZE * config.scale),
                MIN_GAUGE_SIZE, MAX_GAUGE_SIZE);
        int screenWidth = context.method_51421();
        int screenHeight = context.method_51443();
        RenrenixHudLayout.Vitals layout = RenrenixHudLayout.vitals(
                screenWidth, screenHeight, requestedSize, config.marginX, config.marginY,
                config.healthSide, config.hungerSide);
        int size = layout.health().size();
        int y = layout.health().y();
        int healthX = layout.health().x();
        int foodX = layout.food().x();

        // player.method_6059 with class_1294.field_5920 is checked first and wins over field_5899;
        // with neither, HEALTH_COLOR is used.
        int healthTint = player.method_6059(class_1294.field_5920)
                ? 0xFF76626F
                : player.method_6059(class_1294.field_5899) ? 0xFF8E8F54 : HEALTH_COLOR;
        // Absorption is measured against maximum health and bounded to [0, 1], so 10 absorption
        // with 20 maximum health fills half of the outer band.
        float absorptionRatio = class_3532.method_15363(player.method_6067() / maximumHealth, 0.0F, 1.0F);
        float saturationRatio = class_3532.method_15363(
                player.method_7344().method_7589() / 20.0F, 0.0F, 1.0F);

        // Passing 0 for the unused band skips it, because drawGauge draws each band only for a
        // ratio above zero.
        drawGauge(context, healthX, y, size, displayedHealth, HEALTH_FRAME, HEALTH_ICON,
                healthTint, absorptionRatio, 0.0F);
        drawGauge(context, foodX, y, size, displayedFood, FOOD_FRAME, FOOD_ICON,
                FOOD_COLOR, 0.0F, saturationRatio);
    }

    private static void resetAnimationForNewPlayer(class_746 player) {
        // The first player always counts as new, since renderedPlayer starts null and
        // UUID.equals(null) is false.
        if (player.method_5667().equals(renderedPlayer)) {
            return;
        }
        renderedPlayer = player.method_5667();
        displayedHealth = Float.NaN;
        displayedFood = Float.NaN;
        lastRenderNanos = 0L;
    }

    /**
     * Returns the share of the remaining distance to cover this frame. With reduceAnimations it is
     * a fixed 0.38 per frame; on the first frame it is 1, so the gauges appear at their real
     * value.
     */
    private static float interpolationFactor(RenrenixHudConfig config) {
        long now = System.nanoTime();
        if (lastRenderNanos == 0L || config.reduceAnimations) {
            lastRenderNanos = now;
            return config.reduceAnimations ? 0.38F : 1.0F;
        }

        // Elapsed time is capped at 0.1 s, so after a stall the gauge moves at most 1 - exp(-0.1 /
        // 0.18), about 0.43, of the gap. At 60 frames per second, seconds is about 0.0167 and the
        // factor about 0.088, giving the same 0.18 s time constant at any frame rate.
        float seconds = class_3532.method_15363((now - lastRenderNanos) / 1_000_000_000.0F, 0.0F, 0.100F);
        lastRenderNanos = now;
        // Frame-rate independent exponential smoothing.
        return 1.0F - (float) Math.exp(-seconds / 0.180F);
    }

    /**
     * Moves displayed toward target by factor, bounded to [0, 1]; for example, displayed 0.5,
     * target 1.0 and factor 0.2 give 0.6. A NaN displayed value takes the target at once, and
     * results within 0.001 of the target snap to it so the animation settles exactly.
     */
    private static float approach(float displayed, float target, float factor) {
        if (Float.isNaN(displayed)) {
            return target;
        }
        float next = class_3532.method_16439(class_3532.method_15363(factor, 0.0F, 1.0F), displayed, target);
        return Math.abs(next - target) < 0.001F ? target : next;
    }

    /**
     * Draws one gauge in layers from back to front: backdrop discs, icon, frame, two full backing
     * rings, the dark and coloured progress arcs, a lighter highlight arc and the end cap. The
     * optional absorption band sits outside the progress band, and the saturation band inside its
     * inner radius.
     */
    private static void drawGauge(
            class_332 context,
            int x,
            int y,
            int size,
            float ratio,
            class_2960 frame,
            class_2960 icon,
            int fillColor,
            float absorptionRatio,
            float saturationRatio
    ) {
        drawCircularGaugeBackdrop(context, x, y, size, fillColor);

        // The icon takes 64 percent of the gauge, at least 8 pixels, and is centred by an equal
        // inset: size 32 gives a 20-pixel icon inset by 6.
        int iconSize = Math.max(8, Math.round(size * 0.64F));
        int iconInset = (size - iconSize) / 2;
        if (textureAvailable(icon)) {
            drawTextureWithAlpha(context, icon, x + iconInset, y + iconInset, iconSize, iconSize,
                    iconSize, iconSize);
        } else {
            // Any icon other than HEALTH_ICON falls back to the food shape.
            drawFallbackIcon(context, x, y, size, HEALTH_ICON.equals(icon));
        }

        if (textureAvailable(frame)) {
            drawTextureWithAlpha(context, frame, x, y, size, size, size, size);
        } else {
            drawFallbackFrame(context, x, y, size);
        }

        // Computed once and shared by the three arcs and the cap so that all of them end at the
        // same angle.
        float safeRatio = RenrenixVitalGauge.ratio(ratio, 1.0F);

        // Matte backing under the progress ring.
        drawFullRing(context, x, y, size, 0xF008060C, GAUGE_EMPTY_OUTER, GAUGE_EMPTY_INNER);
        drawFullRing(context, x, y, size, EMPTY_RING_COLOR, 0.480F, 0.36200002F);
        // The dark arc is slightly wider than the coloured one on both sides (0.474 to 0.336
        // against 0.468 to 0.342), which leaves a thin outline around the fill.
        drawRadialRing(context, x, y, size, safeRatio,
                0xFF09060D, 1.0F, 0.474F, 0.336F);
        drawRadialRing(context, x, y, size, safeRatio, fillColor, 1.0F,
                GAUGE_PROGRESS_OUTER, GAUGE_PROGRESS_INNER);
        // A lighter, slightly transparent stripe along the outer part of the fill, between 0.43
        // and 0.456 of size.
        drawRadialRing(context, x, y, size, safeRatio, lighten(fillColor), 0.92F,
                0.456F, 0.43F);
        drawProgressCap(context, x, y, size, safeRatio, fillColor);

        if (absorptionRatio > 0.0F) {
            drawRadialRing(context, x, y, size, absorptionRatio, ABSORPTION_COLOR, 0.95F,
                    0.494F, 0.472F);
        }
        if (saturationRatio > 0.0F) {
            drawRadialRing(context, x, y, size, saturationRatio, SATURATION_COLOR, 0.88F,
                    0.308F, 0.287F);
        }
    }

    /**
     * Blending is enabled only around the texture draw and disabled in finally, so it ends up off
     * even if the draw throws.
     */
    private static void drawTextureWithAlpha(
            class_332 context,
            class_2960 texture,
            int x,
            int y,
            int width,
            int height,
            int textureWidth,
            int textureHeight
    ) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            context.method_25290(texture, x, y, 0.0F, 0.0F, width, height, textureWidth, textureHeight);
        } finally {
            RenderSystem.disableBlend();
        }
    }

    private static boolean textureAvailable(class_2960 texture) {
        // The cache receives a lookup that reports whether method_14486 on the client's
        // method_1478() result returns a present Optional for the identifier.
        return TEXTURE_AVAILABILITY.available(texture,
                candidate -> class_310.method_1551().method_1478().method_14486(candidate).isPresent());
    }

    /**
     * Clears cached results so that the next textureAvailable call repeats each lookup.
     */
    static void invalidateTextureAvailabilityCache() {
        TEXTURE_AVAILABILITY.invalidate();
    }

    private static void drawCircularGaugeBackdrop(class_332 context, int x, int y, int size, int fillColor) {
        // Drop shadow, dark disc, tinted core and inner shade.
        drawFullRing(context, x + 1, y + 2, size, 0x72000000, 0.490F, 0.0F);
        drawFullRing(context, x, y, size, 0xF20B0812, 0.486F, 0.0F);
        drawFullRing(context, x, y, size, darken(fillColor), 0.365F, 0.0F);
        drawFullRing(context, x, y, size, 0xB3120D18, 0.315F, 0.0F);
    }

    private static void drawFallbackFrame(class_332 context, int x, int y, int size) {
        // Used when the frame texture is missing: a wider dark ring with a narrower light ring
        // drawn over it.
        drawFullRing(context, x, y, size, 0xFF6E421D, 0.500F, 0.445F);
        drawFullRing(context, x, y, size, 0xFFE7BE55, 0.486F, 0.454F);
    }

    /**
     * Builds the icon from filled rectangles on a grid of size / 10 pixels, at least 1, around the
     * gauge centre; at size 32 the unit is 3. Health uses two upper blocks and two narrowing rows;
     * food uses two orange blocks and two bone-coloured steps toward the lower left.
     */
    private static void drawFallbackIcon(class_332 context, int x, int y, int size, boolean health) {
        int unit = Math.max(1, size / 10);
        int centerX = x + size / 2;
        int centerY = y + size / 2;
        if (health) {
            int red = 0xFFE04C58;
            context.method_25294(centerX - 3 * unit, centerY - 2 * unit, centerX, centerY + unit, red);
            context.method_25294(centerX, centerY - 2 * unit, centerX + 3 * unit, centerY + unit, red);
            context.method_25294(centerX - 2 * unit, centerY + unit, centerX + 2 * unit, centerY + 2 * unit, red);
            context.method_25294(centerX - unit, centerY + 2 * unit, centerX + unit, centerY + 3 * unit, red);
        } else {
            int orange = FOOD_COLOR;
            int bone = 0xFFF1D6A0;
            context.method_25294(centerX - 2 * unit, centerY - 2 * unit, centerX + 2 * unit, centerY + unit, orange);
            context.method_25294(centerX - unit, centerY, centerX + 2 * unit, centerY + 2 * unit, orange);
            context.method_25294(centerX - 3 * unit, centerY + unit, centerX - unit, centerY + 2 * unit, bone);
            context.method_25294(centerX - 4 * unit, centerY + 2 * unit, centerX - 2 * unit, centerY + 3 * unit, bone);
        }
    }

    /**
     * Scales each colour channel by 0.58 and keeps alpha; HEALTH_COLOR's channels 217, 76 and 86
     * become 126, 44 and 50.
     */
    private static int darken(int color) {
        int alpha = color >>> 24 & 0xFF;
        int red = Math.round((color >> 16 & 0xFF) * 0.580F);
        int green = Math.round((color >> 8 & 0xFF) * 0.580F);
        int blue = Math.round((color & 0xFF) * 0.580F);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Scales each channel by 1.28, adds 18 and caps at 255, keeping alpha; HEALTH_COLOR's 217, 76
     * and 86 become 255, 115 and 128.
     */
    private static int lighten(int color) {
        int alpha = color >>> 24 & 0xFF;
        int red = Math.min(0xFF, Math.round((color >> 16 & 0xFF) * 1.280F + 18.0F));
        int green = Math.min(0xFF, Math.round((color >> 8 & 0xFF) * 1.280F + 18.0F));
        int blue = Math.min(0xFF, Math.round((color & 0xFF) * 1.280F + 18.0F));
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * The ring is a purely radial annulus: its thickness is measured from {@code innerScale} to
     * {@code outerScale} at every angle, so empty, partial and full states all preserve the same diameter.
     */
    private static void drawRadialRing(
            class_332 context,
            int x,
            int y,
            int size,
            float ratio,
            int color,
            float alphaMultiplier,
            float outerScale,
            float innerScale
    ) {
        // The input is normalised by RenrenixVitalGauge.ratio; nothing is drawn for a ratio of
        // zero or less or for a non-positive size.
        ratio = RenrenixVitalGauge.ratio(ratio, 1.0F);
        if (ratio <= 0.0F || size <= 0) {
            return;
        }

        // Packed ARGB is split into 0-to-1 channels, and alphaMultiplier scales only the alpha.
        float red = (color >> 16 & 0xFF) / 255.0F;
        float green = (color >> 8 & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        float alpha = (color >>> 24 & 0xFF) / 255.0F * alphaMultiplier;
        float centerX = x + size / 2.0F;
        float centerY = y + size / 2.0F;
        float outerRadius = size * outerScale;
        float innerRadius = size * innerScale;

        RenrenixHudConfig config = RenrenixHudConfig.get();
        // The arc starts at config.startAngle and sweeps the angle that
        // RenrenixVitalGauge.sweepRadians gives for the ratio, arc length and direction.
        double startAngle = Math.toRadians(config.startAngle);
        double maxAngle = RenrenixVitalGauge.sweepRadians(ratio, config.arcDegrees, config.clockwise);

        // Segments are budgeted in proportion to the configured arc, so smoothness per degree
        // stays close to a full 128-segment circle: a 270-degree arc gets 96, and any arc gets at
        // least 3.
        int availableSegments = Math.max(3, class_3532.method_15386(RADIAL_SEGMENTS * (config.arcDegrees / 360.0F)));
        int segments = RenrenixVitalGauge.segmentCount(ratio, availableSegments);
        // The matrix push pairs with the pop in finally, where render state is also restored: cull
        // and depth test are re-enabled and blending is disabled whatever their earlier state.
        context.method_51448().method_22903();
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(class_757::method_34540);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

            // Each segment adds six vertices: the quad between the inner and outer points at its
            // two angles, split into two triangles along the diagonal from innerA to outerB.
            class_287 radialBuffer = class_289.method_1348().method_1349();
            radialBuffer.method_1328(class_293.class_5596.field_27379, class_290.field_1576);
            Matrix4f matrix = context.method_51448().method_23760().method_23761();
            for (int i = 0; i < segments; i++) {
                // Angles are spread evenly over maxAngle, so the last segment ends exactly at the
                // sweep and the cap drawn later lines up with it.
                double angleA = startAngle + maxAngle * i / segments;
                double angleB = startAngle + maxAngle * (i + 1) / segments;

                float outerAx = centerX + (float) Math.cos(angleA) * outerRadius;
                float outerAy = centerY + (float) Math.sin(angleA) * outerRadius;
                float outerBx = centerX + (float) Math.cos(angleB) * outerRadius;
                float outerBy = centerY + (float) Math.sin(angleB) * outerRadius;
                float innerAx = centerX + (float) Math.cos(angleA) * innerRadius;
                float innerAy = centerY + (float) Math.sin(angleA) * innerRadius;
                float innerBx = centerX + (float) Math.cos(angleB) * innerRadius;
                float innerBy = centerY + (float) Math.sin(angleB) * innerRadius;

                radialVertex(radialBuffer, matrix, innerAx, innerAy, red, green, blue, alpha);
                radialVertex(radialBuffer, matrix, outerAx, outerAy, red, green, blue, alpha);
                radialVertex(radialBuffer, matrix, outerBx, outerBy, red, green, blue, alpha);

                radialVertex(radialBuffer, matrix, innerAx, innerAy, red, green, blue, alpha);
                radialVertex(radialBuffer, matrix, outerBx, outerBy, red, green, blue, alpha);
                radialVertex(radialBuffer, matrix, innerBx, innerBy, red, green, blue, alpha);
            }

            class_286.method_43433(radialBuffer.method_1326());
        } finally {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
            context.method_51448().method_22909();
        }
    }

    private static void radialVertex(
            class_287 buffer,
            Matrix4f matrix,
            float x,
            float y,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // Adds one position-and-colour vertex at z 0, transformed by the given matrix.
        buffer.method_22918(matrix, x, y, 0.0F)
                .method_22915(red, green, blue, alpha)
                .method_1344();
    }

    /**
     * Draws a plus-shaped marker at the end of the arc, skipped at zero and at 0.999 or more,
     * where the arc is full. The radius 0.405 of size is the middle of the progress band (0.342 to
     * 0.468), so at size 32 the marker sits 12.96 pixels from the centre.
     */
    private static void drawProgressCap(class_332 context, int x, int y, int size, float ratio, int color) {
        float safeRatio = RenrenixVitalGauge.ratio(ratio, 1.0F);
        if (safeRatio <= 0.0F || safeRatio >= 0.999F) {
            return;
        }

        RenrenixHudConfig config = RenrenixHudConfig.get();
        double angle = Math.toRadians(config.startAngle)
                + RenrenixVitalGauge.sweepRadians(safeRatio, config.arcDegrees, config.clockwise);
        float radius = size * 0.405F;
        int centerX = Math.round(x + size / 2.0F + (float) Math.cos(angle) * radius);
        int centerY = Math.round(y + size / 2.0F + (float) Math.sin(angle) * radius);

        // Small plus-shaped cap at the end of the progress arc.
        context.method_25294(centerX - 2, centerY - 1, centerX + 3, centerY + 2, 0xFF08050C);
        context.method_25294(centerX - 1, centerY - 2, centerX + 2, centerY + 3, 0xFF08050C);
        // The lighter cross, 3 by 1 and 1 by 3, sits inside the dark 5 by 3 and 3 by 5 cross so
        // that a one-pixel dark outline remains.
        int highlight = lighten(color);
        context.method_25294(centerX - 1, centerY, centerX + 2, centerY + 1, highlight);
        context.method_25294(centerX, centerY - 1, centerX + 1, centerY + 2, highlight);
    }

    /**
     * Draws a closed annulus starting at the top, regardless of the configured start angle and
     * direction. An inner scale of 0 gives a solid disc; an inner scale at or above the outer one,
     * a non-positive outer scale or a non-positive size draws nothing.
     */
    private static void drawFullRing(
            class_332 context,
            int x,
            int y,
            int size,
            int color,
            float outerScale,
            float innerScale
    ) {
        if (size <= 0 || outerScale <= 0.0F || innerScale < 0.0F || innerScale >= outerScale) {
            return;
        }

        float red = (color >> 16 & 0xFF) / 255.0F;
        float green = (color >> 8 & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        float alpha = (color >>> 24 & 0xFF) / 255.0F;
        float centerX = x + size / 2.0F;
        float centerY = y + size / 2.0F;
        float outerRadius = size * outerScale;
        float innerRadius = size * innerScale;
        // Two segments per pixel of size, bounded to 32 through 128: size 22 gives 44, size 32
        // gives 64 and size 40 gives 80.
        int segments = Math.max(32, Math.min(RADIAL_SEGMENTS, size * 2));

        context.method_51448().method_22903();
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(class_757::method_34540);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

            class_287 radialBuffer = class_289.method_1348().method_1349();
            radialBuffer.method_1328(class_293.class_5596.field_27379, class_290.field_1576);
            Matrix4f matrix = context.method_51448().method_23760().method_23761();
            for (int index = 0; index < segments; index++) {
                // Subtracting pi/2 starts the first segment straight above the centre, because
                // screen y grows downward.
                double angleA = Math.PI * 2.0 * index / segments - Math.PI / 2.0;
                double angleB = Math.PI * 2.0 * (index + 1) / segments - Math.PI / 2.0;
                float outerAx = centerX + (float) Math.cos(angleA) * outerRadius;
                float outerAy = centerY + (float) Math.sin(angleA) * outerRadius;
                float outerBx = centerX + (float) Math.cos(angleB) * outerRadius;
                float outerBy = centerY + (float) Math.sin(angleB) * outerRadius;
                float innerAx = centerX + (float) Math.cos(angleA) * innerRadius;
                float innerAy = centerY + (float) Math.sin(angleA) * innerRadius;
                float innerBx = centerX + (float) Math.cos(angleB) * innerRadius;
                float innerBy = centerY + (float) Math.sin(angleB) * innerRadius;
                radialVertex(radialBuffer, matrix, innerAx, innerAy, red, green, blue, alpha);
                radialVertex(radialBuffer, matrix, outerAx, outerAy, red, green, blue, alpha);
                radialVertex(radialBuffer, matrix, outerBx, outerBy, red, green, blue, alpha);
                radialVertex(radialBuffer, matrix, innerAx, innerAy, red, green, blue, alpha);
                radialVertex(radialBuffer, matrix, outerBx, outerBy, red, green, blue, alpha);
                radialVertex(radialBuffer, matrix, innerBx, innerBy, red, green, blue, alpha);
            }

            class_286.method_43433(radialBuffer.method_1326());
        } finally {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
            context.method_51448().method_22909();
        }
    }

    /**
     * Lays out the bar and picks colours from the state that RenrenixResourceHudPresentation
     * derives from underwater status, player.method_5669, player.method_5748 and the client
     * stamina values. It then draws the rail and centres a label above it.
     */
    private static void renderResourceBar(class_332 context, class_327 textRenderer, class_746 player) {
        int width = context.method_51421();
        int height = context.method_51443();
        RenrenixHudLayout.ResourceBar layout = RenrenixHudLayout.resourceBar(
                width, height, RESOURCE_FRAME_WIDTH, RESOURCE_FRAME_WIDTH, RESOURCE_FRAME_HEIGHT);
        int frameWidth = layout.width();
        int frameHeight = layout.height();
        int x = layout.x();
        int y = layout.y();

        boolean underwater = player.method_5869();
        RenrenixResourceHudPresentation.State state = RenrenixResourceHudPresentation.state(underwater,
                player.method_5669(), player.method_5748(),
                ClientStaminaState.stamina(), ClientStaminaState.exhausted());
        int fillColor = underwater ? OXYGEN_COLOR : STAMINA_COLOR;
        int highlightColor = underwater ? OXYGEN_HIGHLIGHT : 0xFFFFD992;
        // The alert state replaces both the fill and the highlight colour, with separate pairs for
        // water and land.
        if (state.alert()) {
            fillColor = underwater ? 0xFFCA5268 : 0xFFD7914C;
            highlightColor = underwater ? 0xFFFFB0BA : 0xFFFFD396;
        }

        drawResourceRail(context, x, y, frameWidth, frameHeight, state.ratio(), fillColor,
                highlightColor, state.alert());
        // The window value from method_4495 is handed to CompactNativeText along with the label
        // text.
        double physicalTextScale = class_310.method_1551().method_22683().method_4495();
        class_5250 label = CompactNativeText.literal(state.label(false), physicalTextScale);
        int labelColor = state.alert() ? highlightColor : (underwater ? OXYGEN_HIGHLIGHT : TEXT);
        // The full label is tried first; if it is wider than the frame, the short form from
        // state.label(true) replaces it without a second width check.
        if (textRenderer.method_27525(label) > frameWidth) {
            label = CompactNativeText.literal(state.label(true), physicalTextScale);
        }
        // The label is centred on the frame and placed font height plus 2 pixels above it, but
        // never above the top edge of the screen.
        context.method_27534(textRenderer, label, x + frameWidth / 2,
                Math.max(0, y - textRenderer.field_2000 - 2), labelColor);
    }

    /**
     * Draws four nested rounded rectangles, each inset one pixel more than the last (outline, dark
     * border, bevel and gradient track), then a gradient fill growing from the left of the track.
     */
    private static void drawResourceRail(
            class_332 context,
            int x,
            int y,
            int width,
            int height,
            float ratio,
            int fillColor,
            int highlightColor,
            boolean alert
    ) {
        // At the default height of 8 the corner radius is 4.
        int radius = Math.min(6, height / 2);
        ShapeRenderer.roundedRect(context, x, y, width, height, radius,
                alert ? 0xFFE0A28D : 0xFFB9A16B);
        // Each inset is also bounded by (min(width, height) - 1) / 2, so inner sizes stay at least
        // 1 pixel on small bars; at height 8 that bound is 3, which leaves the insets at 1, 2 and
        // 3.
        int innerInset = Math.min(1, Math.max(0, (Math.min(width, height) - 1) / 2));
        ShapeRenderer.roundedRect(context, x + innerInset, y + innerInset,
                width - innerInset * 2, height - innerInset * 2,
                Math.max(0, radius - innerInset), 0xFF0A1020);
        int bevelInset = Math.min(2, Math.max(0, (Math.min(width, height) - 1) / 2));
        ShapeRenderer.roundedRect(context, x + bevelInset, y + bevelInset,
                width - bevelInset * 2, height - bevelInset * 2,
                Math.max(0, radius - bevelInset), 0xFF37304B);
        int inset = Math.min(3, Math.max(0, (Math.min(width, height) - 1) / 2));
        int trackX = x + inset;
        int trackY = y + inset;
        int trackWidth = width - inset * 2;
        int trackHeight = height - inset * 2;
        int trackRadius = Math.max(0, radius - inset);
        ShapeRenderer.roundedVerticalGradient(context, trackX, trackY,
                trackWidth, trackHeight, trackRadius, 0xFF171A31, 0xFF0C1224);

        // Fill width is the track width times the ratio bounded to [0, 1], in whole pixels: a
        // 144-wide frame gives a 138-wide track, and ratio 0.5 fills 69 pixels.
        int fill = class_3532.method_15375(trackWidth * class_3532.method_15363(ratio, 0.0F, 1.0F));
        if (fill <= 0) {
            return;
        }

        // The fill radius is capped at half the fill width so that a short fill still gets valid
        // corners.
        int fillRadius = Math.min(trackRadius, fill / 2);
        ShapeRenderer.roundedVerticalGradient(context, trackX, trackY, fill, trackHeight,
                fillRadius, highlightColor, fillColor);
        // A shine line, inset 3 pixels from each end of the fill, is drawn only when both the fill
        // width and the track height are at least 6 pixels.
        if (fill >= 6 && trackHeight >= 6) {
            context.method_25294(trackX + 3, trackY + 1, trackX + fill - 3, trackY + 2, 0x88FFF4D8);
        }
    }
}
