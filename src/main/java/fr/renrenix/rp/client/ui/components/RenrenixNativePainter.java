/*
 * Draws themed widget shapes and scaled text onto the given context. Each shape method builds a
 * UiShapeBatch, queues layered rounded rectangles, gradients and shadows back to front, then
 * flushes once. Colours and sizes come from RenrenixUiTokens by name. Text drawing treats 9 pixels
 * as the base font size, scales to the requested size, and asks CompactNativeText for glyphs sized
 * to the combined pose and GUI scale.
 */
package fr.renrenix.rp.client.ui.components;

import fr.renrenix.rp.client.font.CompactNativeText;
import fr.renrenix.rp.client.ui.engine.render.CssBoxShadow;
import fr.renrenix.rp.client.ui.engine.render.CssLinearGradient;
import fr.renrenix.rp.client.ui.engine.render.UiShapeBatch;
import fr.renrenix.rp.client.ui.theme.RenrenixUiTokens;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.joml.Matrix4f;

/**
 * Shared rendering primitives for native widgets. Keeping the geometry here
 * makes widget states consistent.
 */
public final class RenrenixNativePainter {

    /**
     * Gradient specs are parsed once when the class loads, so a token value that fails to parse
     * throws from orElseThrow then, not at draw time.
     */
    private static final CssLinearGradient.Spec PRIMARY =
            gradient("button-top", "button-bottom");
    private static final CssLinearGradient.Spec PRIMARY_HOVER =
            gradient("button-hover-top", "button-hover-bottom");
    private static final CssLinearGradient.Spec NAVY =
            gradient("surface-navy-top", "surface-navy-bottom");

    private RenrenixNativePainter() {}

    /** Rounded panel using only design-token colours. */
    public static void panel(class_332 context, int x, int y, int width, int height,
                             String surface, String border) {
        // Panels whose shorter side is 24 pixels or less count as slots: they get a fixed 3-pixel
        // radius and no navy gradient or inner frame.
        boolean slot = Math.min(width, height) <= 24;
        float radius = slot ? 3F : RenrenixUiTokens.pixels("radius-md");
        UiShapeBatch batch = new UiShapeBatch(context);
        batch.borderedRoundedRect(x, y, width, height,
                UiShapeBatch.CornerRadii.uniform(radius), RenrenixUiTokens.color(surface),
                1F, RenrenixUiTokens.color(border));
        if (!slot && (surface.equals("indigo") || surface.equals("surface-navy"))) {
            // The gradient is inset by one pixel with a radius one smaller, keeping the outer
            // border visible around it.
            batch.roundedLinearGradient(x + 1, y + 1, width - 2, height - 2,
                    UiShapeBatch.CornerRadii.uniform(radius - 1F), NAVY, 1D);
        }
        // The inner frame is drawn only on panels wider and taller than 40 pixels; it is inset by
        // 4 with its radius reduced by 4 to follow the outer curve.
        if (!slot && width > 40 && height > 40) {
            batch.borderedRoundedRect(x + 4, y + 4, width - 8, height - 8,
                    UiShapeBatch.CornerRadii.uniform(radius - 4F), 0, 1F,
                    RenrenixUiTokens.color("border-inset"));
        }
        batch.flush();
    }

    /** Button with primary, hover, disabled and focus states. */
    public static void button(class_332 context, int x, int y, int width, int height,
                              boolean primary, boolean active, boolean hovered,
                              boolean focused) {
        float radius = RenrenixUiTokens.pixels("control-radius");
        UiShapeBatch batch = new UiShapeBatch(context);
        // The glow is queued before the opaque fill, so only the part outside the button stays
        // visible.
        if (primary && active) {
            // Glow outside the opaque surface.
            batch.roundedShadow(x, y, width, height, UiShapeBatch.CornerRadii.uniform(radius),
                    new CssBoxShadow.Spec(0, 0, 8, 2, RenrenixUiTokens.color("button-glow"),
                            false), 1D);
        }
        // Opaque base under the gradient.
        batch.roundedRect(x, y, width, height, radius,
                RenrenixUiTokens.color("surface-navy"));
        // Hover overrides primary only while the button is active. Inactive buttons draw the
        // primary or navy gradient at 45% opacity and never the hover one.
        batch.roundedLinearGradient(x, y, width, height,
                UiShapeBatch.CornerRadii.uniform(radius),
                active && hovered ? PRIMARY_HOVER : primary ? PRIMARY : NAVY, active ? 1D : .45D);
        // The outer border turns navigation-gold for active buttons that are primary, hovered or
        // focused; every other case uses the plain border token.
        batch.borderedRoundedRect(x, y, width, height, UiShapeBatch.CornerRadii.uniform(radius),
                0, 1F, RenrenixUiTokens.color(active && (primary || hovered || focused)
                        ? "navigation-gold" : "border"));
        batch.borderedRoundedRect(x + 2, y + 2, width - 4, height - 4,
                UiShapeBatch.CornerRadii.uniform(radius - 2F), 0, 1F,
                RenrenixUiTokens.color("border-inset"));
        // The focus ring sits two pixels outside the button, with its radius grown by 2 so it
        // stays concentric.
        if (focused) {
            batch.borderedRoundedRect(x - 2, y - 2, width + 4, height + 4,
                    UiShapeBatch.CornerRadii.uniform(radius + 2F), 0, 1F,
                    RenrenixUiTokens.color("ornament"));
        }
        batch.flush();
    }

    /** Circular navigation medallion. */
    public static void medallion(class_332 context, int centerX, int centerY, int size,
                                 boolean selected) {
        // Integer division rounds the top-left corner for odd sizes; for example, size 25 at
        // centre 50 starts at 38.
        int x = centerX - size / 2;
        int y = centerY - size / 2;
        // Using half the size as the radius turns the rounded square into a circle.
        float radius = size / 2F;
        UiShapeBatch batch = new UiShapeBatch(context);
        // Unselected medallions draw the halo at 55% strength.
        batch.roundedShadow(x, y, size, size, UiShapeBatch.CornerRadii.uniform(radius),
                new CssBoxShadow.Spec(0, 0, 12, 1, RenrenixUiTokens.color("medallion-halo"),
                        false), selected ? 1D : .55D);
        // Opaque dial base with a rim colour reflecting selection.
        batch.borderedRoundedRect(x, y, size, size, UiShapeBatch.CornerRadii.uniform(radius),
                RenrenixUiTokens.color("indigo"), 1F,
                RenrenixUiTokens.color(selected ? "ornament" : "navigation-gold"));
        batch.borderedRoundedRect(x + 3, y + 3, size - 6, size - 6,
                UiShapeBatch.CornerRadii.uniform(radius - 3F), 0, 1F,
                RenrenixUiTokens.color("border-inset"));
        batch.flush();
    }

    private static CssLinearGradient.Spec gradient(String top, String bottom) {
        // Builds a top-to-bottom CSS gradient string from the two token values.
        return CssLinearGradient.parse("linear-gradient(180deg,"
                + RenrenixUiTokens.value(top) + ","
                + RenrenixUiTokens.value(bottom) + ")").orElseThrow();
    }

    /** Draws text at the given CSS pixel size. */
    public static void text(class_332 context, class_327 renderer, String value, int x,
                            int y, int pixels, String color) {
        draw(context, renderer, value, x, y, pixels, color, false);
    }

    public static void centered(class_332 context, class_327 renderer, String value,
                                int center, int y, int pixels, String color) {
        draw(context, renderer, value, center, y, pixels, color, true);
    }

    private static void draw(class_332 context, class_327 renderer, String value, int x,
                             int y, int pixels, String color, boolean centered) {
        float scale = pixels / 9F;
        Matrix4f matrix = context.method_51448().method_23760().method_23761();
        // Current vertical scale of the pose, used to pick the glyph resolution.
        double outerScale = Math.sqrt(matrix.m10() * matrix.m10() + matrix.m11() * matrix.m11()
                + matrix.m12() * matrix.m12());
        class_310 client = class_310.method_1551();
        // GUI scale falls back to 1 when the client or the object returned by method_22683 is
        // null.
        double guiScale = client != null && client.method_22683() != null
                ? client.method_22683().method_4495() : 1D;
        // Glyph resolution follows on-screen size: 12 pixels under pose scale 1 and GUI scale 2
        // requests 12/9*2, about 2.67.
        class_5481 text = CompactNativeText.literal(value, scale * outerScale * guiScale)
                .method_30937();
        context.method_51452();
        context.method_51448().method_22903();
        try {
            // Centred text subtracts half the measured width times scale, because method_30880
            // measures the unscaled text.
            context.method_51448().method_46416(centered
                    ? x - renderer.method_30880(text) * scale / 2F : x, y, 0F);
            context.method_51448().method_22905(scale, scale, 1F);
            renderer.method_22942(text, 0F, 0F, RenrenixUiTokens.color(color), false,
                    context.method_51448().method_23760().method_23761(),
                    context.method_51450(), class_327.class_6415.field_33993, 0, 0xF000F0);
            context.method_51452();
        } finally {
            // Popping in finally keeps the pose stack balanced even if drawing throws.
            context.method_51448().method_22909();
        }
    }
}
