/*
 * Draws the title, pause, menu, loading and connection screens, plus their panels, titles and
 * buttons, through static helpers that take a class_332 context and pixel sizes. Most drawing
 * entry points first check ExperimentalUi.isEnabled() and either hand off to RenrenixUi or draw a
 * layered classic look built from the private rectangle, rounded-shape and ornament primitives
 * near the end. The splash artwork and the medallion are looked up per call: first through the
 * resource manager behind a shared ResourcePresenceCache, then by a single classpath load, and
 * otherwise a drawn substitute is used. Loading and connection screens take their geometry from
 * RenrenixLaunchLayout and draw progress through RenrenixProgressRenderer. The bootstrap texture
 * fields and their attempt flags are static, so every caller shares them for the life of the
 * class.
 */
package fr.renrenix.rp.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.client.font.RenrenixTextRenderer;
import fr.renrenix.rp.client.ui.RenrenixProgressRenderer;
import fr.renrenix.rp.client.ui.RenrenixUi;
import fr.renrenix.rp.client.ui.ExperimentalUi;
import fr.renrenix.rp.client.ui.ResourcePresenceCache;
import fr.renrenix.rp.client.ui.TextureCover;
import fr.renrenix.rp.client.ui.engine.render.ShapeRenderer;
import fr.renrenix.rp.client.ui.theme.RenrenixUiTokens;
import fr.renrenix.rp.utils.RpText;

import java.io.InputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Identité visuelle du menu Renrenix : fond, sceau royal et panneaux
 * adaptés à chaque résolution.
 */
public final class RenrenixMenuStyle {

    /**
     * Visible within the package; its pixel size is held in MENU_BACKGROUND_WIDTH and
     * MENU_BACKGROUND_HEIGHT further down.
     */
    static final class_2960 MENU_BACKGROUND =
            new class_2960("renrenix_rp", "textures/gui/menu/background.png");
    /**
     * This blurred variant is the one cropped to cover the screen by drawBackgroundImageCover,
     * sized by MENU_BACKGROUND_BLURRED_WIDTH and MENU_BACKGROUND_BLURRED_HEIGHT.
     */
    static final class_2960 MENU_BACKGROUND_BLURRED =
            new class_2960("renrenix_rp", "textures/gui/menu/background_blurred.png");

    /**
     * Resource id tried first; SPLASH_BACKGROUND_CLASSPATH names the same file for the one-time
     * classpath load used when the resource manager does not report it.
     */
    private static final class_2960 SPLASH_BACKGROUND = new class_2960(
            "renrenix_rp", "textures/gui/menu/launch_splash_renrenix.png");
    private static final class_2960 BRAND_MEDALLION = new class_2960(
            "renrenix_rp", "textures/gui/menu/renrenix_server_medallion.png");

    /**
     * Pixel size of the splash artwork, passed as the full texture size of every nine-slice draw
     * so that source coordinates are artwork pixels.
     */
    private static final int LOADING_BACKGROUND_WIDTH = 1920;
    private static final int LOADING_BACKGROUND_HEIGHT = 1080;
    /**
     * Source corner slice; with the 1920x1080 artwork this leaves a 896x440 centre region (1920 −
     * 2·512, 1080 − 2·320) that is stretched.
     */
    private static final int LOADING_CORNER_SOURCE_WIDTH = 512;
    private static final int LOADING_CORNER_SOURCE_HEIGHT = 320;
    /**
     * The medallion is drawn from its full square source, 0..256 on both axes.
     */
    private static final int MEDALLION_TEXTURE_SIZE = 256;
    private static final String SPLASH_BACKGROUND_CLASSPATH =
            "assets/renrenix_rp/textures/gui/menu/launch_splash_renrenix.png";
    private static final String BRAND_MEDALLION_CLASSPATH =
            "assets/renrenix_rp/textures/gui/menu/renrenix_server_medallion.png";
    /**
     * Stay null until a classpath load succeeds; the attempted flags keep that load to one try, so
     * a missing or broken file is not reread every frame.
     */
    private static class_2960 bootstrapSplashBackground;
    private static class_2960 bootstrapBrandMedallion;
    private static boolean bootstrapSplashBackgroundAttempted;
    private static boolean bootstrapBrandMedallionAttempted;
    /**
     * Shared by both texture lookups; each call supplies its own probe lambda, and
     * invalidateTextureAvailabilityCache resets the stored results.
     */
    private static final ResourcePresenceCache<class_2960> TEXTURE_AVAILABILITY =
            new ResourcePresenceCache<>();

    /**
     * Palette of the classic drawing path; VIOLET fills corner insets and the inner disc of the
     * fallback medallion.
     */
    private static final int GOLD = 0xFFE9C86B;
    private static final int GOLD_LIGHT = 0xFFFFE7A5;
    private static final int GOLD_DARK = 0xFF7B5B24;
    private static final int NIGHT = 0xFF070817;
    private static final int NIGHT_LIGHT = 0xFF11142B;
    private static final int VIOLET = 0xFF3B175B;

    private RenrenixMenuStyle() {}

    /**
     * Both branches start from the cropped blurred artwork; the experimental one adds a uniform
     * overlay, a full-height gradient and a centred top bar, while the classic one shades only the
     * top and bottom thirds.
     */
    static void drawTitleBackground(class_332 ctx, int width, int height) {
        if (ExperimentalUi.isEnabled()) {
            drawBackgroundImageCover(ctx, width, height);
            ctx.method_25294(0, 0, width, height, 0x24000000);
            ctx.method_25296(0, 0, width, height, 0x12000000, 0x60000000);
            RenrenixUi.centeredTopBar(ctx, width, height);
            return;
        }
        drawBackgroundImageCover(ctx, width, height);
        ctx.method_25294(0, 0, width, height, 0x20000000);
        // Top third fades one way and bottom third the other; for height 240 the bands cover 0..80
        // and 160..240, and Math.max(1, …) keeps each band at least 1 px tall when height is below
        // 3.
        ctx.method_25296(0, 0, width, Math.max(1, height / 3), 0x58000000, 0x08000000);
        ctx.method_25296(0, height - Math.max(1, height / 3), width, height, 0x08000000, 0x60000000);
    }

    /**
     * Draws no artwork, only two full-screen overlays whose values differ between the experimental
     * and classic modes.
     */
    static void drawPauseBackground(class_332 ctx, int width, int height) {
        if (ExperimentalUi.isEnabled()) {
            ctx.method_25294(0, 0, width, height, 0x20000000);
            ctx.method_25296(0, 0, width, height, 0x0C20132C, 0x2805030A);
            return;
        }
        ctx.method_25294(0, 0, width, height, 0x1C000000);
        ctx.method_25296(0, 0, width, height, 0x0A100A18, 0x24000008);
    }

    static void drawMenuBackground(class_332 ctx, int width, int height) {
        if (ExperimentalUi.isEnabled()) {
            RenrenixUi.backdrop(ctx, width, height);
            RenrenixUi.topBar(ctx, width, height, "");
            return;
        }
        // Classic path: vertical gradient, faint one-pixel rules, heavier bands on the top and
        // bottom quarters, then an outer frame inset from every edge.
        ctx.method_25296(0, 0, width, height, NIGHT, 0xFF0D071A);
        // Rules sit every 18 px starting at y 10, so at y 10, 28, 46 and so on down to the last
        // value below height.
        for (int y = 10; y < height; y += 18) {
            ctx.method_25294(0, y, width, y + 1, 0x100E0B2A);
        }
        ctx.method_25294(0, 0, width, height / 4, 0x52000008);
        ctx.method_25294(0, height - height / 4, width, height, 0x6A000008);
        // Margin is one eighteenth of the shorter side with a floor of 14; for 854x480 it is 26,
        // giving a 802x428 frame, and for 320x240 the floor of 14 wins.
        int margin = Math.max(14, Math.min(width, height) / 18);
        drawOuterFrame(ctx, margin, margin, width - margin * 2, height - margin * 2);
    }

    /** Panneau opaque. */
    static void drawCenteredPanel(class_332 ctx, int x, int y, int width, int height) {
        drawPanel(ctx, x, y, width, height, false);
    }

    /**
     * Verre teinté : le fond reste visible derrière ce panneau.
     */
    static void drawTransparentPanel(class_332 ctx, int x, int y, int width, int height) {
        drawPanel(ctx, x, y, width, height, true);
    }

    /**
     * Shared by the opaque and tinted panels; translucent changes only the colours and the top
     * rule, never the geometry, and the experimental mode ignores it entirely.
     */
    private static void drawPanel(class_332 ctx, int x, int y, int width, int height,
                                  boolean translucent) {
        if (ExperimentalUi.isEnabled()) {
            RenrenixUi.contentBox(ctx, x, y, width, height);
            return;
        }
        // Radius is one ninth of the shorter side kept within 10..18: a 300x200 panel gives 22 and
        // is capped at 18, a 60 px tall one gives 6 and is raised to 10.
        int radius = Math.max(10, Math.min(18, Math.min(width, height) / 9));
        int shadow = translucent ? 0x8A000000 : 0xAA000000;
        int outer = translucent ? 0xD8070818 : NIGHT;
        int middle = translucent ? 0xD8111028 : NIGHT_LIGHT;
        int inner = translucent ? 0xC90A0B1D : 0xF20A0B1D;
        int innerBorder = translucent ? 0xB0785C30 : GOLD_DARK;

        // Shadow first, shifted 9 px right and down, so the layers drawn afterwards leave only its
        // right and bottom strip showing.
        drawRoundedFill(ctx, x + 9, y + 9, width, height, radius, shadow);
        drawRoundedFill(ctx, x, y, width, height, radius, outer);
        drawRoundedBorder(ctx, x, y, width, height, radius, GOLD);

        // Each inner layer steps inward (4, then 14, then 16 px) with a smaller radius so the
        // rings stay concentric; drawRoundedFill and drawRoundedBorder clamp any radius that
        // becomes too large or negative.
        drawRoundedFill(ctx, x + 4, y + 4, width - 8, height - 8, radius - 2, middle);
        drawRoundedBorder(ctx, x + 4, y + 4, width - 8, height - 8, radius - 2, 0x803C2360);

        drawRoundedFill(ctx, x + 14, y + 14, width - 28, height - 28, radius - 5, inner);
        drawRoundedBorder(ctx, x + 16, y + 16, width - 32, height - 32, radius - 6, innerBorder);

        // Two horizontal rules, 30 px in from each side, 25 px below the top and 25 px above the
        // bottom.
        ctx.method_25294(x + 30, y + 25, x + width - 30, y + 26, translucent ? 0x284F2C78 : 0x3A5A318A);
        ctx.method_25294(x + 30, y + height - 26, x + width - 30, y + height - 25, 0x527B5B24);

        // The sign pair points each bracket into the panel: (1, 1) grows right and down from the
        // top-left, (-1, -1) grows left and up from the bottom-right.
        drawCorner(ctx, x + 10, y + 10, 1, 1);
        drawCorner(ctx, x + width - 10, y + 10, -1, 1);
        drawCorner(ctx, x + 10, y + height - 10, 1, -1);
        drawCorner(ctx, x + width - 10, y + height - 10, -1, -1);
    }

    /**
     * Both branches size the plate the same way: fixed height 34, width from the text plus 27 px
     * of margin on each side, with a minimum of 196.
     */
    static void drawTitle(class_332 ctx, String title, int centerX, int y) {
        if (ExperimentalUi.isEnabled()) {
            class_327 renderer = class_310.method_1551().field_1772;
            // Width is measured on RpText.readable(title) while the raw title is drawn; a 200 px
            // title gives 254, so x is centerX − 127 and the text box is 200 wide starting at x +
            // 27.
            int titleWidth = Math.max(196, renderer.method_27525(RpText.readable(title)) + 54);
            int x = centerX - titleWidth / 2;
            RenrenixUi.contentBox(ctx, x, y, titleWidth, 34);
            RenrenixUi.brandMark(ctx, x + 20, y + 17, 22);
            RenrenixTextRenderer.drawCenteredInBox(ctx, renderer, title, x + 27, y,
                    titleWidth - 54, 34, RenrenixUi.GOLD, true);
            return;
        }
        class_327 textRenderer = class_310.method_1551().field_1772;
        int titleWidth = Math.max(196, textRenderer.method_27525(RpText.readable(title)) + 54);
        int x = centerX - titleWidth / 2;
        // Drop shadow shifted 4 px right and 5 px down behind the 34 px plate.
        ctx.method_25294(x + 4, y + 5, x + titleWidth + 4, y + 39, 0x70000000);
        ctx.method_25294(x, y, x + titleWidth, y + 34, 0xD20A0B20);
        ctx.method_49601(x, y, titleWidth, 34, GOLD);
        ctx.method_25294(x + 5, y + 5, x + titleWidth - 5, y + 29, 0xB3211138);
        ctx.method_25294(x + 8, y + 6, x + titleWidth - 8, y + 7, 0x605E3484);
        RenrenixTextRenderer.drawCenteredInBox(ctx, textRenderer, title,
                x + 27, y, titleWidth - 54, 34, GOLD, true);
    }

    static void drawMainLogo(class_332 ctx, int centerX, int y) {
        // Diameter is centerX / 5 bounded to 32..96 by class_3532.method_15340; centerX 427 yields
        // 85 before bounding, centerX 100 yields 20, which is raised to 32.
        int diameter = class_3532.method_15340(centerX / 5, 32, 96);
        RenrenixLaunchLayout.Rect medallion = new RenrenixLaunchLayout.Rect(
                centerX - diameter / 2, y, diameter, diameter);
        // Null means both the resource lookup and the classpath load failed, so the drawn fallback
        // medallion is used instead.
        class_2960 texture = brandMedallionTexture();
        if (texture != null) {
            ctx.method_25293(texture, medallion.x(), medallion.y(), diameter, diameter,
                    0.0F, 0.0F, MEDALLION_TEXTURE_SIZE, MEDALLION_TEXTURE_SIZE,
                    MEDALLION_TEXTURE_SIZE, MEDALLION_TEXTURE_SIZE);
            return;
        }
        drawLaunchMedallionFallback(ctx, medallion);
    }

    /**
     * Builds a cross from two overlapping bands a third of the size wide, covers its centre with a
     * dark square inset 5 px, adds outlines at 7 and 11 px and a centred fleur-de-lys.
     */
    static void drawSeal(class_332 ctx, int centerX, int centerY, int size) {
        int x = centerX - size / 2;
        int y = centerY - size / 2;
        int third = size / 3;
        ctx.method_25294(x + 4, y + 5, x + size + 4, y + size + 5, 0x77000000);
        ctx.method_25294(x + third, y, x + size - third, y + size, 0xFF25123B);
        ctx.method_25294(x, y + third, x + size, y + size - third, 0xFF25123B);
        ctx.method_25294(x + 5, y + 5, x + size - 5, y + size - 5, 0xFF0B0C20);
        ctx.method_49601(x + 7, y + 7, size - 14, size - 14, GOLD);
        ctx.method_49601(x + 11, y + 11, size - 22, size - 22, 0xAAE9BD43);
        // Scale is size / 16 with a floor of 2; a 48 px seal passes 3, which drawFleurDeLys turns
        // into a size of 30.
        drawFleurDeLys(ctx, centerX, centerY - 1, Math.max(2, size / 16), GOLD);
    }

    static void drawButton(class_332 ctx, int x, int y, int width, int height,
                           String text, boolean hovered, boolean active) {
        // Same as the full overload with danger set to false.
        drawButton(ctx, x, y, width, height, text, hovered, active, false);
    }

    /**
     * Experimental mode delegates wholesale; the classic look is shadow, fill, two outlines, inner
     * fill and centred text.
     */
    static void drawButton(class_332 ctx, int x, int y, int width, int height,
                           String text, boolean hovered, boolean active, boolean danger) {
        if (ExperimentalUi.isEnabled()) {
            RenrenixUi.button(ctx, x, y, width, height, text, hovered, active, danger);
            return;
        }
        class_327 textRenderer = class_310.method_1551().field_1772;
        // Inactive takes precedence over danger for fills and text colour, but the border follows
        // danger even when the button is inactive.
        int main = !active ? 0xA10B0B17 : danger ? 0xFF311422 : 0xD00B0C20;
        int inner = !active ? 0x8810101A : danger ? 0xFF311422 : 0xB817112E;
        int border = danger ? 0xFFE06373 : GOLD;
        int textColor = !active ? 0xFF8E856F
                : danger ? (hovered ? 0xFFFFD0C8 : 0xFFFFAAA0)
                : (hovered ? GOLD_LIGHT : GOLD);
        // Shadow shifted 4 px right and down, drawn before the fill so only its offset edge shows.
        ctx.method_25294(x + 4, y + 4, x + width + 4, y + height + 4, 0x66000000);
        ctx.method_25294(x, y, x + width, y + height, main);
        ctx.method_49601(x, y, width, height, border);
        ctx.method_49601(x + 2, y + 2, width - 4, height - 4,
                danger ? 0x736A3039 : 0x735A3A78);
        ctx.method_25294(x + 5, y + 5, x + width - 5, y + height - 5, inner);
        // Text box leaves 6 px on each side and keeps at least 1 px of width for very narrow
        // buttons.
        RenrenixTextRenderer.drawCenteredInBox(ctx, textRenderer, text,
                x + 6, y, Math.max(1, width - 12), height, textColor, true,
                RenrenixTextRenderer.Size.BUTTON);
    }

    /**
     * Accepts an animated hover amount; only the experimental renderer uses it, the classic path
     * treats 0.5 or more as hovered.
     */
    static void drawButton(class_332 ctx, int x, int y, int width, int height,
                           String text, float hoverProgress, boolean active, boolean danger) {
        if (ExperimentalUi.isEnabled()) {
            RenrenixUi.button(ctx, x, y, width, height, text, hoverProgress, active, danger);
            return;
        }
        drawButton(ctx, x, y, width, height, text, hoverProgress >= 0.5F, active, danger);
    }

    /** Bouton en capsule de l'écran de connexion. */
    static void drawConnectionButton(class_332 ctx, int x, int y, int width, int height,
                                     String text, float hoverProgress, boolean active) {
        // Capsule with shadow, fill, double border, a gold underline and centred text; null text
        // is drawn as an empty string.
        class_327 renderer = class_310.method_1551().field_1772;
        // Hover is forced to 0 for inactive buttons; otherwise it is passed to
        // class_3532.method_15363 with bounds 0 and 1.
        float hover = active ? class_3532.method_15363(hoverProgress, 0F, 1F) : 0F;
        // Radius is height / 3 bounded to 4..7; a 20 px button gives 6, a 30 px one gives 10 and
        // is held at 7.
        int radius = class_3532.method_15340(height / 3, 4, 7);
        int fill = !active ? 0xA10B0B17 : 0xE1111028;
        int border = !active ? 0x557B5B24 : GOLD;
        // Any hover above 0.02 switches to the light gold, so the text colour changes at the very
        // start of a hover animation.
        int textColor = !active ? 0xFF8E856F : hover > 0.02F ? GOLD_LIGHT : 0xFFF4EBD4;
        drawRoundedFill(ctx, x + 3, y + 4, width, height, radius, 0x72000000);
        drawRoundedFill(ctx, x, y, width, height, radius, fill);
        drawRoundedBorder(ctx, x, y, width, height, radius, border);
        drawRoundedBorder(ctx, x + 2, y + 2, width - 4, height - 4,
                Math.max(3, radius - 2), 0x734C2D6B);
        // One-pixel gold underline 2 px above the bottom edge, inset by radius + 5 so it stays
        // clear of the rounded ends.
        ctx.method_25294(x + radius + 5, y + height - 2, x + width - radius - 5, y + height - 1, 0xC9E9C86B);
        RenrenixTextRenderer.drawCenteredStyledInBox(ctx, renderer,
                RpText.uniform(text == null ? "" : text), x + 6, y + 2, width - 12, height - 4,
                textColor, true, RenrenixTextRenderer.Size.BUTTON);
    }

    /** Écran de chargement : fond illustré, médaillon et barre de progression. */
    public static void drawLoading(class_332 ctx, int width, int height, float progress) {
        // Full opacity for the medallion and bar.
        drawLoading(ctx, width, height, progress, 1.0F);
    }

    public static void drawLoading(class_332 ctx, int width, int height,
                                   float progress, float alpha) {
        // NaN or infinite alpha becomes 0, which draws only the backdrop.
        float cleanAlpha = Float.isFinite(alpha)
                ? class_3532.method_15363(alpha, 0F, 1F) : 0F;
        // Teinte neutre pour le fond ; l'alpha ne s'applique qu'au logo et à la barre.
        ctx.method_51422(1.0F, 1.0F, 1.0F, 1.0F);
        try {
            // Geometry comes from launchSplash, unlike drawConnection, which uses
            // RenrenixLaunchLayout.loading.
            RenrenixLaunchLayout.Loading layout =
                    RenrenixLaunchLayout.launchSplash(width, height);
            drawLaunchBackdrop(ctx, width, height);
            // With alpha 0 the medallion and the progress rail are skipped entirely instead of
            // being drawn invisibly.
            if (cleanAlpha > 0.0F) {
                ctx.method_51422(1.0F, 1.0F, 1.0F, cleanAlpha);
                drawLaunchBrandMedallion(ctx, layout.wordmark());
                // Non-finite progress is drawn as 0 instead of reaching the progress renderer.
                float cleanProgress = Float.isFinite(progress)
                        ? class_3532.method_15363(progress, 0F, 1F) : 0F;
                drawSharedProgressRail(ctx, layout.progressBar(), cleanProgress);
            }
        } finally {
            // Runs even if drawing throws, so the tint is restored and the blend enabled by
            // prepareSplashTextureBlend is turned off before the next screen draws.
            ctx.method_51422(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
        }
    }

    private static void drawLaunchBackdrop(class_332 ctx, int width, int height) {
        // Gradient drawn first, under either the artwork or the darker fallback gradient.
        ctx.method_25296(0, 0, width, height, RenrenixUiTokens.color("indigo"),
                RenrenixUiTokens.color("night"));
        class_2960 texture = launchBackgroundTexture();
        if (texture != null) {
            drawEdgeAnchoredLaunchArtwork(ctx, texture, width, height);
            return;
        }
        // Without artwork a second, darker gradient covers the token gradient.
        ctx.method_25296(0, 0, width, height, 0xFF21102B, 0xFF090711);
    }

    private static void drawConnectionBackdrop(class_332 ctx, int width, int height) {
        // The connection screen reuses the blurred menu artwork rather than the splash, then
        // darkens it twice.
        drawBackgroundImageCover(ctx, width, height);
        ctx.method_25294(0, 0, width, height, 0x44000000);
        ctx.method_25296(0, 0, width, height, 0x300B0712, 0x78030208);
    }

    /**
     * Découpe l'illustration en neuf tranches : les coins et bordures sont ancrés aux bords
     * de l'écran, le centre s'étire pour occuper la place restante.
     */
    private static void drawEdgeAnchoredLaunchArtwork(class_332 ctx, class_2960 texture,
                                                      int width, int height) {
        // The artwork is drawn with standard blending; blend stays enabled after this method
        // returns.
        prepareSplashTextureBlend();
        // Destination corner and centre sizes come from the layout, which receives both the
        // artwork size and the source corner size.
        RenrenixLaunchLayout.FrameInsets frame = RenrenixLaunchLayout.edgeAnchoredFrame(
                width, height,
                LOADING_BACKGROUND_WIDTH,
                LOADING_BACKGROUND_HEIGHT,
                LOADING_CORNER_SOURCE_WIDTH,
                LOADING_CORNER_SOURCE_HEIGHT);
        int cornerWidth = frame.cornerWidth();
        int cornerHeight = frame.cornerHeight();
        int centerWidth = frame.centerWidth();
        int centerHeight = frame.centerHeight();
        // Source centre region: 1920 − 1024 = 896 px wide and 1080 − 640 = 440 px tall.
        int sourceCenterWidth = LOADING_BACKGROUND_WIDTH
                - LOADING_CORNER_SOURCE_WIDTH * 2;
        int sourceCenterHeight = LOADING_BACKGROUND_HEIGHT
                - LOADING_CORNER_SOURCE_HEIGHT * 2;

        // Top row: left corner from source x 0, stretched top edge from x 512, right corner from x
        // 1408 (1920 − 512); destination x runs 0, cornerWidth, cornerWidth + centerWidth.
        drawLaunchSlice(ctx, texture, 0, 0, cornerWidth, cornerHeight,
                0, 0, LOADING_CORNER_SOURCE_WIDTH,
                LOADING_CORNER_SOURCE_HEIGHT);
        drawLaunchSlice(ctx, texture, cornerWidth, 0, centerWidth, cornerHeight,
                LOADING_CORNER_SOURCE_WIDTH, 0,
                sourceCenterWidth, LOADING_CORNER_SOURCE_HEIGHT);
        drawLaunchSlice(ctx, texture, cornerWidth + centerWidth, 0, cornerWidth, cornerHeight,
                LOADING_BACKGROUND_WIDTH
                        - LOADING_CORNER_SOURCE_WIDTH,
                0, LOADING_CORNER_SOURCE_WIDTH,
                LOADING_CORNER_SOURCE_HEIGHT);

        // Middle row: the side edges stretch only vertically, the centre stretches on both axes.
        drawLaunchSlice(ctx, texture, 0, cornerHeight, cornerWidth, centerHeight,
                0, LOADING_CORNER_SOURCE_HEIGHT,
                LOADING_CORNER_SOURCE_WIDTH, sourceCenterHeight);
        drawLaunchSlice(ctx, texture, cornerWidth, cornerHeight, centerWidth, centerHeight,
                LOADING_CORNER_SOURCE_WIDTH,
                LOADING_CORNER_SOURCE_HEIGHT,
                sourceCenterWidth, sourceCenterHeight);
        drawLaunchSlice(ctx, texture, cornerWidth + centerWidth, cornerHeight,
                cornerWidth, centerHeight,
                LOADING_BACKGROUND_WIDTH
                        - LOADING_CORNER_SOURCE_WIDTH,
                LOADING_CORNER_SOURCE_HEIGHT,
                LOADING_CORNER_SOURCE_WIDTH, sourceCenterHeight);

        // Bottom row reads from source y 760 (1080 − 320) and mirrors the top row horizontally.
        drawLaunchSlice(ctx, texture, 0, cornerHeight + centerHeight,
                cornerWidth, cornerHeight,
                0, LOADING_BACKGROUND_HEIGHT
                - LOADING_CORNER_SOURCE_HEIGHT,
                LOADING_CORNER_SOURCE_WIDTH,
                LOADING_CORNER_SOURCE_HEIGHT);
        drawLaunchSlice(ctx, texture, cornerWidth, cornerHeight + centerHeight,
                centerWidth, cornerHeight,
                LOADING_CORNER_SOURCE_WIDTH,
                LOADING_BACKGROUND_HEIGHT
                        - LOADING_CORNER_SOURCE_HEIGHT,
                sourceCenterWidth, LOADING_CORNER_SOURCE_HEIGHT);
        drawLaunchSlice(ctx, texture, cornerWidth + centerWidth, cornerHeight + centerHeight,
                cornerWidth, cornerHeight,
                LOADING_BACKGROUND_WIDTH
                        - LOADING_CORNER_SOURCE_WIDTH,
                LOADING_BACKGROUND_HEIGHT
                        - LOADING_CORNER_SOURCE_HEIGHT,
                LOADING_CORNER_SOURCE_WIDTH,
                LOADING_CORNER_SOURCE_HEIGHT);
    }

    private static void drawLaunchSlice(class_332 ctx, class_2960 texture,
                                        int x, int y, int width, int height,
                                        int sourceX, int sourceY,
                                        int sourceWidth, int sourceHeight) {
        // Empty slices are skipped, for example when the layout leaves no centre width on a narrow
        // screen, so no zero or negative size reaches the draw call.
        if (width <= 0 || height <= 0 || sourceWidth <= 0 || sourceHeight <= 0) return;
        // Every slice passes the whole 1920x1080 artwork as texture size, so sourceX and sourceY
        // are artwork pixels, not normalised coordinates.
        ctx.method_25293(texture, x, y, width, height,
                sourceX, sourceY, sourceWidth, sourceHeight,
                LOADING_BACKGROUND_WIDTH,
                LOADING_BACKGROUND_HEIGHT);
    }

    private static void drawLaunchBrandMedallion(
            class_332 ctx, RenrenixLaunchLayout.Rect medallion) {
        // Draws into the layout rectangle as given, so unlike drawMainLogo the medallion may be
        // non-square.
        class_2960 texture = brandMedallionTexture();
        if (texture != null) {
            prepareSplashTextureBlend();
            ctx.method_25293(texture, medallion.x(), medallion.y(),
                    medallion.width(), medallion.height(), 0.0F, 0.0F,
                    MEDALLION_TEXTURE_SIZE, MEDALLION_TEXTURE_SIZE,
                    MEDALLION_TEXTURE_SIZE, MEDALLION_TEXTURE_SIZE);
        } else {
            drawLaunchMedallionFallback(ctx, medallion);
        }
    }

    /**
     * Les illustrations PNG de lancement possèdent un canal alpha : on rétablit un mélange
     * standard avant de les dessiner.
     */
    private static void prepareSplashTextureBlend() {
        // Blend is left enabled for the draws that follow; drawLoading disables it in its finally
        // block.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    private static void drawLaunchMedallionFallback(
            class_332 ctx, RenrenixLaunchLayout.Rect medallion) {
        // Radius of half the shorter side makes the outer shape a disc for a square rectangle.
        int radius = Math.max(1, Math.min(medallion.width(), medallion.height()) / 2);
        ShapeRenderer.roundedRect(ctx, medallion.x(), medallion.y(),
                medallion.width(), medallion.height(), radius, GOLD_LIGHT);
        // Inner violet disc inset by width / 18 (at least 2); a 90 px medallion gives inset 5, an
        // 80x80 inner disc with radius 40 and a brand mark of size 36.
        int inset = Math.max(2, medallion.width() / 18);
        ShapeRenderer.roundedRect(ctx, medallion.x() + inset, medallion.y() + inset,
                Math.max(1, medallion.width() - inset * 2),
                Math.max(1, medallion.height() - inset * 2),
                Math.max(1, radius - inset), VIOLET);
        RenrenixUi.brandMark(ctx, medallion.x() + medallion.width() / 2,
                medallion.y() + medallion.height() / 2,
                Math.max(6, medallion.width() * 2 / 5));
    }

    private static class_2960 launchBackgroundTexture() {
        // Checks the resource manager first on every call, so the resource id takes over whenever
        // the presence cache reports it, even after a bootstrap texture was loaded.
        class_310 client = class_310.method_1551();
        if (TEXTURE_AVAILABILITY.available(SPLASH_BACKGROUND,
                id -> client.method_1478().method_14486(id).isPresent())) {
            return SPLASH_BACKGROUND;
        }
        // Flag is set before loading so a failed or throwing load still counts as the single
        // attempt, and null is returned from then on.
        if (!bootstrapSplashBackgroundAttempted) {
            bootstrapSplashBackgroundAttempted = true;
            bootstrapSplashBackground = loadBootstrapTexture(
                    SPLASH_BACKGROUND_CLASSPATH, "renrenix_launch_background");
        }
        return bootstrapSplashBackground;
    }

    private static class_2960 brandMedallionTexture() {
        // Same two-step lookup as launchBackgroundTexture, with its own flag and field.
        class_310 client = class_310.method_1551();
        if (TEXTURE_AVAILABILITY.available(BRAND_MEDALLION,
                id -> client.method_1478().method_14486(id).isPresent())) {
            return BRAND_MEDALLION;
        }
        if (!bootstrapBrandMedallionAttempted) {
            bootstrapBrandMedallionAttempted = true;
            bootstrapBrandMedallion = loadBootstrapTexture(
                    BRAND_MEDALLION_CLASSPATH, "renrenix_brand_medallion");
        }
        return bootstrapBrandMedallion;
    }

    /** Oublie les résultats mis en cache sur la présence des textures. */
    public static void invalidateTextureAvailabilityCache() {
        // Clears only the presence cache; the bootstrap textures and their attempted flags keep
        // their values, so a failed classpath load is not tried again.
        TEXTURE_AVAILABILITY.invalidate();
    }

    /**
     * Returns null with no log when the file is absent from the classpath, and null with a warning
     * for any exception while reading or registering; on success returns the id from method_4617.
     */
    private static class_2960 loadBootstrapTexture(String classpath, String textureName) {
        class_1011 image = null;
        try (InputStream stream = RenrenixMenuStyle.class.getClassLoader()
                .getResourceAsStream(classpath)) {
            if (stream == null) return null;
            image = class_1011.method_4309(stream);
            return class_310.method_1551().method_1531()
                    .method_4617(textureName, new class_1043(image));
        } catch (Exception exception) {
            // Closes the image only when it was read but a later step threw; on success the image
            // is left open because it was handed to the new class_1043.
            if (image != null) image.close();
            RenrenixRpMod.LOGGER.warn(
                    "Illustration de lancement indisponible : {}", classpath, exception);
            return null;
        }
    }

    private static void drawSharedProgressRail(
            class_332 ctx, RenrenixLaunchLayout.Rect bar, float progress) {
        // A plain progress bar is the range 0..progress of the shared rail.
        drawSharedProgressRail(ctx, bar, 0.0F, progress);
    }

    private static void drawSharedProgressRail(
            class_332 ctx, RenrenixLaunchLayout.Rect bar,
            float rangeStart, float rangeEnd) {
        // Both loading and connection screens draw progress through this call, with the final
        // argument fixed at 1.0.
        RenrenixProgressRenderer.drawRange(ctx, bar.x(), bar.y(),
                bar.width(), bar.height(), rangeStart, rangeEnd, 1.0);
    }

    /**
     * Copies only x and width from RenrenixProgressRenderer.segment into a package record; any
     * other values of that segment are dropped.
     */
    static CapsuleSegment capsuleSegment(
            int trackWidth, int trackHeight, float rangeStart, float rangeEnd) {
        RenrenixProgressRenderer.Segment segment =
                RenrenixProgressRenderer.segment(
                        trackWidth, trackHeight, rangeStart, rangeEnd);
        return new CapsuleSegment(segment.x(), segment.width());
    }

    record CapsuleSegment(int x, int width) {}

    public static void drawConnection(class_332 ctx, int width, int height,
                                      String title, String status) {
        // Uses the loading layout for the medallion and bar, then places the title and status in
        // the gap between them.
        RenrenixLaunchLayout.Loading layout =
                RenrenixLaunchLayout.loading(width, height);
        drawConnectionBackdrop(ctx, width, height);
        drawLaunchBrandMedallion(ctx, layout.wordmark());
        RenrenixLaunchLayout.Rect bar = layout.progressBar();
        // Indeterminate bar: a window of 0.28 of the track slides with time, and scaling its start
        // by 0.72 keeps its end at or below 1.0; at 1200 ms into a cycle it spans 0.36..0.64.
        float segmentSpan = 0.28F;
        float segmentStart = connectionProgress(class_156.method_658())
                * (1.0F - segmentSpan);
        drawSharedProgressRail(ctx, bar, segmentStart, segmentStart + segmentSpan);
        int centerX = width / 2;
        class_327 renderer = class_310.method_1551().field_1772;

        // Null or blank title and status fall back to fixed French defaults.
        String cleanTitle = title == null || title.isBlank()
                ? "CONNEXION À RENRENIX" : title;
        String cleanStatus = status == null || status.isBlank()
                ? "Préparation de la connexion…" : status;
        // Text width follows the bar, limited to width − 24 but never below 120 px.
        int textWidth = Math.max(120, Math.min(bar.width(), width - 24));
        // Height reserved for the title at titleY and the status line at titleY + 14.
        int textBlockHeight = 23;
        // Centres the text block in the gap under the medallion, at least 2 px below it; with
        // medallion bottom 150 and bar at 200 the gap is 50 and titleY is 163.
        int availableGap = Math.max(0, bar.y() - layout.wordmark().bottom());
        int titleY = layout.wordmark().bottom()
                + Math.max(2, (availableGap - textBlockHeight) / 2);
        // Then caps titleY so the block ends above the bar, but never above y 8 when the gap is
        // too small.
        titleY = Math.min(titleY, Math.max(
                8, bar.y() - textBlockHeight));
        RenrenixTextRenderer.drawCenteredStyled(ctx, renderer,
                RpText.uniform(cleanTitle), centerX, titleY, textWidth,
                GOLD, true, RenrenixTextRenderer.Size.TITLE);
        RenrenixTextRenderer.drawCentered(ctx, renderer, cleanStatus,
                centerX, titleY + 14, textWidth, 0xFFF4EBD4, true,
                RenrenixTextRenderer.Size.CAPTION);
    }

    static float connectionProgress(long timeMillis) {
        // floorMod keeps negative timestamps in 0..2399, giving a 2.4 s cycle; 3600 ms maps to
        // 1200, that is 0.5.
        return Math.floorMod(timeMillis, 2_400L) / 2_400.0F;
    }

    public static int connectionCancelButtonY(int height) {
        // Uses a fixed width of 320 and reads only the button's y; connectionCancelButtonWidth
        // does the reverse with a fixed height of 240.
        return RenrenixLaunchLayout.connection(320, height).cancelButton().y();
    }

    public static int connectionCancelButtonWidth(int width) {
        return RenrenixLaunchLayout.connection(width, 240).cancelButton().width();
    }

    /**
     * Same thresholds as loadingStage; progress 0.5 falls in the 0.38..0.70 band, and NaN or
     * infinite values get the first message.
     */
    static String loadingStatus(float progress) {
        float clean = Float.isFinite(progress) ? class_3532.method_15363(progress, 0F, 1F) : 0F;
        if (clean < 0.12F) return "Ouverture des chroniques…";
        if (clean < 0.38F) return "Chargement des ressources…";
        if (clean < 0.70F) return "Tissage des textures et des sons…";
        if (clean < 0.92F) return "Préparation du royaume…";
        return "Les portes d'Renrenix s'ouvrent…";
    }

    /**
     * Returns 0..4, matching the five runes drawLoadingSteps lights with index <= stage.
     */
    static int loadingStage(float progress) {
        float clean = Float.isFinite(progress) ? class_3532.method_15363(progress, 0F, 1F) : 0F;
        if (clean < 0.12F) return 0;
        if (clean < 0.38F) return 1;
        if (clean < 0.70F) return 2;
        if (clean < 0.92F) return 3;
        return 4;
    }

    private static void drawGoldenProgress(class_332 ctx, int x, int y,
                                           int width, float progress) {
        // Segment count is width / 18 bounded to 8..16; a 200 px bar gets 11 segments of (200 −
        // 20) / 11 = 16 px with 2 px gaps.
        int segments = class_3532.method_15340(width / 18, 8, 16);
        int gap = 2;
        int segmentWidth = Math.max(2, (width - gap * (segments - 1)) / segments);
        // ceil lights a segment as soon as progress enters it; 0.5 over 11 segments gives
        // ceil(5.5) = 6, and any progress above 0 lights at least one.
        int completed = class_3532.method_15340((int) Math.ceil(progress * segments), 0, segments);
        for (int index = 0; index < segments; index++) {
            int segmentX = x + index * (segmentWidth + gap);
            int color = index < completed
                    ? (index % 2 == 0 ? GOLD_LIGHT : GOLD)
                    : 0xFF352A1C;
            // The right edge is limited to x + width so the last segment does not overrun the bar
            // when rounding leaves extra pixels.
            ctx.method_25294(segmentX, y, Math.min(x + width, segmentX + segmentWidth), y + 3, color);
            if (index < completed) {
                ctx.method_25294(segmentX + 1, y, Math.min(x + width, segmentX + Math.max(1, segmentWidth - 1)),
                        y + 1, 0xFFFFF0B8);
            }
        }
    }

    private static void drawLoadingSteps(class_332 ctx, int centerX, int y, int stage) {
        // A 72 px rule centred on centerX with runes every 18 px, at −36, −18, 0, 18 and 36, so
        // both ends carry a rune.
        int left = centerX - 36;
        ctx.method_25294(left, y, left + 72, y + 1, 0x6E7B5B24);
        for (int index = 0; index < 5; index++) {
            drawGoldenRune(ctx, left + index * 18, y, index <= stage);
        }
    }

    /**
     * Three nodes at the left end, the middle and the right end of a track inset 52 px; stage 0..2
     * lights nodes up to its index.
     */
    private static void drawConnectionStages(class_332 ctx, class_327 renderer,
                                             int panelX, int panelY, int panelWidth, int stage) {
        int left = panelX + 52;
        int right = panelX + panelWidth - 52;
        int y = panelY + 72;
        int travel = Math.max(1, right - left);
        ctx.method_25294(left, y, right, y + 1, 0xFF49391F);
        // The gold fill reaches the node of the current stage; with travel 200 and stage 1 it ends
        // 100 px from the left.
        int completedX = left + Math.round(travel * stage / 2.0F);
        ctx.method_25294(left, y, completedX, y + 2, GOLD);
        String[] labels = { "PASSERELLE", "IDENTITÉ", "ROYAUME" };
        for (int index = 0; index < 3; index++) {
            int nodeX = left + Math.round(travel * index / 2.0F);
            drawGoldenRune(ctx, nodeX, y, index <= stage);
            // Labels are at least 44 px wide, otherwise a third of the track, and centred under
            // their node.
            int labelWidth = Math.max(44, travel / 3);
            RenrenixTextRenderer.drawCenteredStyledInBox(ctx, renderer,
                    RpText.uniform(labels[index]), nodeX - labelWidth / 2,
                    panelY + 78, labelWidth, 18,
                    index <= stage ? GOLD_LIGHT : 0xFF8B7950, true,
                    RenrenixTextRenderer.Size.CAPTION);
        }
    }

    /**
     * Square plate with shadow, two outlines, a gold cross with 21 px arms and a bright rune at
     * its centre.
     */
    private static void drawPrimitiveLoadingSeal(class_332 ctx, int centerX, int centerY, int size) {
        int half = size / 2;
        ctx.method_25294(centerX - half + 3, centerY - half + 4, centerX + half + 3,
                centerY + half + 4, 0x6A000000);
        ctx.method_25294(centerX - half, centerY - half, centerX + half, centerY + half, 0xFF241018);
        ctx.method_49601(centerX - half, centerY - half, size, size, GOLD_DARK);
        ctx.method_49601(centerX - half + 3, centerY - half + 3, size - 6, size - 6, GOLD);
        ctx.method_25294(centerX - 1, centerY - 10, centerX + 2, centerY + 11, GOLD);
        ctx.method_25294(centerX - 10, centerY - 1, centerX + 11, centerY + 2, GOLD);
        drawGoldenRune(ctx, centerX, centerY, true);
    }

    private static void drawFrameFlourish(class_332 ctx, int x, int y, int width, int height) {
        // Four 1 px lines inset 8 px horizontally, 5 px from the top and bottom, each min(24,
        // width / 8) long.
        int length = Math.min(24, width / 8);
        ctx.method_25294(x + 8, y + 5, x + 8 + length, y + 6, GOLD_DARK);
        ctx.method_25294(x + width - 8 - length, y + 5, x + width - 8, y + 6, GOLD_DARK);
        ctx.method_25294(x + 8, y + height - 6, x + 8 + length, y + height - 5, GOLD_DARK);
        ctx.method_25294(x + width - 8 - length, y + height - 6, x + width - 8, y + height - 5, GOLD_DARK);
    }

    /**
     * A plus sign of a 3x9 and a 9x3 bar, with one NIGHT pixel left at its centre.
     */
    private static void drawGoldenRune(class_332 ctx, int centerX, int centerY, boolean bright) {
        int color = bright ? GOLD_LIGHT : GOLD_DARK;
        ctx.method_25294(centerX - 1, centerY - 4, centerX + 2, centerY + 5, color);
        ctx.method_25294(centerX - 4, centerY - 1, centerX + 5, centerY + 2, color);
        ctx.method_25294(centerX, centerY, centerX + 1, centerY + 1, NIGHT);
    }

    public static void drawFleurDeLys(class_332 ctx, int centerX, int centerY,
                                      int scale, int color) {
        // The size passed is scale · 10 with a floor of 10, so scale 3 yields 30; the color
        // argument is not forwarded.
        RenrenixUi.fleurDeLys(ctx, centerX, centerY, Math.max(10, scale * 10));
    }

    private static void drawOuterFrame(class_332 ctx, int x, int y, int width, int height) {
        // Frames of 24 px or less on either side are skipped; otherwise a second outline sits 5 px
        // inside the first.
        if (width <= 24 || height <= 24) return;
        ctx.method_49601(x, y, width, height, 0xA6E9C86B);
        ctx.method_49601(x + 5, y + 5, width - 10, height - 10, 0x784C2D6B);
    }

    private static void drawCorner(class_332 ctx, int x, int y, int horizontal, int vertical) {
        // L-shaped bracket of a 16x4 and a 4x16 bar plus a violet square spanning offsets 5..10,
        // all mirrored by the sign of horizontal and vertical.
        fillNormalized(ctx, x, y, x + horizontal * 16, y + vertical * 4, GOLD);
        fillNormalized(ctx, x, y, x + horizontal * 4, y + vertical * 16, GOLD);
        fillNormalized(ctx, x + horizontal * 5, y + vertical * 5,
                x + horizontal * 10, y + vertical * 10, VIOLET);
    }

    private static void fillNormalized(class_332 ctx, int x1, int y1, int x2, int y2, int color) {
        // Sorts each coordinate pair, so a bracket growing left from x 100 (end 84) becomes the
        // rectangle 84..100.
        ctx.method_25294(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color);
    }

    private static void drawBackgroundImageCover(class_332 ctx, int width, int height) {
        // Passes the blurred artwork's own pixel size, so the crop is computed against 1724x912.
        drawImageCover(ctx, MENU_BACKGROUND_BLURRED,
                MENU_BACKGROUND_BLURRED_WIDTH, MENU_BACKGROUND_BLURRED_HEIGHT, width, height);
    }

    /**
     * These sizes are used as the full texture size when cropping, so they must match the actual
     * image files for the crop to line up.
     */
    static final int MENU_BACKGROUND_WIDTH = 2570;
    static final int MENU_BACKGROUND_HEIGHT = 1360;
    static final int MENU_BACKGROUND_BLURRED_WIDTH = 1724;
    static final int MENU_BACKGROUND_BLURRED_HEIGHT = 912;

    private static void drawImageCover(class_332 ctx, class_2960 texture, int imageWidth,
                                       int imageHeight, int width, int height) {
        // The crop comes from TextureCover.centered; Math.max(1, …) keeps zero screen or image
        // sizes out of the draw call.
        CoverCrop crop = coverCrop(imageWidth, imageHeight, width, height);
        ctx.method_25293(texture, 0, 0, Math.max(1, width), Math.max(1, height),
                crop.sourceX(), crop.sourceY(), crop.sourceWidth(), crop.sourceHeight(),
                Math.max(1, imageWidth), Math.max(1, imageHeight));
    }

    static CoverCrop coverCrop(int imageWidth, int imageHeight, int width, int height) {
        // Copies the TextureCover result into a package record with the same four values.
        TextureCover.Crop crop = TextureCover.centered(
                imageWidth, imageHeight, width, height);
        return new CoverCrop(crop.sourceX(), crop.sourceY(),
                crop.sourceWidth(), crop.sourceHeight());
    }

    record CoverCrop(int sourceX, int sourceY, int sourceWidth, int sourceHeight) {}

    private static void drawRoundedFill(class_332 ctx, int x, int y, int width, int height,
                                       int radius, int color) {
        // Radius is limited to half the shorter side and to at least 0, so the steps below never
        // run past the shape.
        radius = Math.max(0, Math.min(radius, Math.min(width, height) / 2));
        // Two overlapping rectangles cover everything but four radius-sized corner notches, which
        // the loop then fills as a staircase.
        ctx.method_25294(x + radius, y, x + width - radius, y + height, color);
        ctx.method_25294(x, y + radius, x + width, y + height - radius, color);
        // For radius 9 there are 3 steps of 3 px: insets 6, 3 and 0 at the top from y, y + 3 and y
        // + 6, mirrored upward from the bottom.
        int steps = Math.max(3, radius / 3);
        for (int i = 0; i < steps; i++) {
            int inset = Math.round(radius * (1.0F - (i + 1) / (float) steps));
            int top = y + i * radius / steps;
            int bottom = y + height - (i + 1) * radius / steps;
            ctx.method_25294(x + inset, top, x + width - inset, top + Math.max(1, radius / steps), color);
            ctx.method_25294(x + inset, bottom, x + width - inset, bottom + Math.max(1, radius / steps), color);
        }
    }

    private static void drawRoundedBorder(class_332 ctx, int x, int y, int width, int height,
                                          int radius, int color) {
        // Straight edges stop radius pixels short of each corner; each corner gets only one short
        // bar on the third row from the top or bottom edge, spanning radius / 2..radius, for
        // example x + 5..x + 10 with radius 10.
        radius = Math.max(0, Math.min(radius, Math.min(width, height) / 2));
        ctx.method_25294(x + radius, y, x + width - radius, y + 1, color);
        ctx.method_25294(x + radius, y + height - 1, x + width - radius, y + height, color);
        ctx.method_25294(x, y + radius, x + 1, y + height - radius, color);
        ctx.method_25294(x + width - 1, y + radius, x + width, y + height - radius, color);
        ctx.method_25294(x + radius / 2, y + 2, x + radius, y + 3, color);
        ctx.method_25294(x + width - radius, y + 2, x + width - radius / 2, y + 3, color);
        ctx.method_25294(x + radius / 2, y + height - 3, x + radius, y + height - 2, color);
        ctx.method_25294(x + width - radius, y + height - 3, x + width - radius / 2, y + height - 2, color);
    }

    private static void drawSmallDiamond(class_332 ctx, int centerX, int centerY, boolean bright) {
        // Same plus shape as drawGoldenRune, but with a violet 3x3 centre instead of a single
        // NIGHT pixel.
        int color = bright ? GOLD_LIGHT : GOLD_DARK;
        ctx.method_25294(centerX - 1, centerY - 4, centerX + 2, centerY + 5, color);
        ctx.method_25294(centerX - 4, centerY - 1, centerX + 5, centerY + 2, color);
        ctx.method_25294(centerX - 1, centerY - 1, centerX + 2, centerY + 2, VIOLET);
    }
}
