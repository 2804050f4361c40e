package fr.renrenix.rp.client.ui;

import fr.renrenix.rp.client.font.RenrenixTextRenderer;
import fr.renrenix.rp.client.ui.design.RenrenixTokens;
import fr.renrenix.rp.client.ui.engine.render.ShapeRenderer;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Painting primitives of the Renrenix look (panels, medallions, fleur-de-lys, buttons), drawn with
 * the design tokens.
 */
public final class RenrenixUi {
    public static final int GOLD = RenrenixTokens.GOLD;
    public static final int TEXT = RenrenixTokens.TEXT;
    public static final int MUTED = RenrenixTokens.TEXT_MUTED;

    private static final int TOP_BAR_HEIGHT = 34;

    private RenrenixUi() {
    }

    public static void roundedFill(class_332 context, int x, int y, int width, int height, int radius, int color) {
        ShapeRenderer.roundedRect(context, x, y, width, height, radius, color);
    }

    /** One-pixel rounded outline; the inside is left untouched. */
    public static void roundedBorder(class_332 context, int x, int y, int width, int height, int radius, int color) {
        ShapeRenderer.roundedBorder(context, x, y, width, height, radius, RenrenixTokens.BORDER, color, 0);
    }

    /** Left-to-right gradient, drawn one column at a time. */
    public static void horizontalGradient(class_332 context, int x, int y, int width, int height,
                                          int startColor, int endColor) {
        if (width <= 0 || height <= 0) {
            return;
        }
        for (int column = 0; column < width; column++) {
            double progress = width == 1 ? 0.0D : column / (double) (width - 1);
            int color = ShapeRenderer.interpolateArgb(startColor, endColor, progress);
            if (color >>> 24 != 0) {
                context.method_25294(x + column, y, x + column + 1, y + height, color);
            }
        }
    }

    /** Full-screen veil behind menus. */
    public static void backdrop(class_332 context, int width, int height) {
        context.method_25296(0, 0, width, height, RenrenixTokens.SCREEN_VEIL_TOP, RenrenixTokens.SCREEN_VEIL_BOTTOM);
    }

    /** Full-width bar along the top edge, with the brand mark and an optional title. */
    public static void topBar(class_332 context, int width, int height, String title) {
        int barHeight = Math.min(TOP_BAR_HEIGHT, Math.max(0, height));
        context.method_25294(0, 0, width, barHeight, RenrenixTokens.SHELL);
        context.method_25294(0, barHeight - RenrenixTokens.BORDER, width, barHeight, RenrenixTokens.GOLD_MUTED);
        brandMark(context, RenrenixTokens.SPACE_3, barHeight / 2, 18);
        if (title != null && !title.isBlank()) {
            RenrenixTextRenderer.drawCenteredInBox(context, class_310.method_1551().field_1772, title,
                    RenrenixTokens.SPACE_5, 0, Math.max(1, width - RenrenixTokens.SPACE_5 * 2), barHeight, GOLD, true);
        }
    }

    /** Centered bar of the top edge: a gold rule with the brand mark in the middle. */
    public static void centeredTopBar(class_332 context, int width, int height) {
        int y = Math.min(TOP_BAR_HEIGHT, Math.max(0, height)) / 2;
        int half = Math.min(width / 3, 220);
        int center = width / 2;
        horizontalGradient(context, center - half, y, half - 14, RenrenixTokens.BORDER, 0, RenrenixTokens.GOLD_MUTED);
        horizontalGradient(context, center + 14, y, half - 14, RenrenixTokens.BORDER, RenrenixTokens.GOLD_MUTED, 0);
        brandMark(context, center, y, 18);
    }

    /** Raised panel with a gold hairline and an inner violet ring. */
    public static void contentBox(class_332 context, int x, int y, int width, int height) {
        roundedFill(context, x + 3, y + 4, width, height, RenrenixTokens.RADIUS_LARGE, RenrenixTokens.SHADOW);
        roundedFill(context, x, y, width, height, RenrenixTokens.RADIUS_LARGE, RenrenixTokens.PANEL);
        roundedBorder(context, x, y, width, height, RenrenixTokens.RADIUS_LARGE, RenrenixTokens.GOLD_MUTED);
        if (width > 8 && height > 8) {
            roundedBorder(context, x + 3, y + 3, width - 6, height - 6, RenrenixTokens.RADIUS_SMALL,
                    RenrenixTokens.HAIRLINE_SOFT);
        }
    }

    /** Background of a text field. */
    public static void field(class_332 context, int x, int y, int width, int height) {
        roundedFill(context, x, y, width, height, RenrenixTokens.RADIUS_SMALL, RenrenixTokens.CANVAS);
        roundedBorder(context, x, y, width, height, RenrenixTokens.RADIUS_SMALL, RenrenixTokens.HAIRLINE);
    }

    public static void button(class_332 context, int x, int y, int width, int height, String text,
                              boolean hovered, boolean active, boolean danger) {
        button(context, x, y, width, height, text, hovered ? 1.0F : 0.0F, active, danger);
    }

    /**
     * Button whose fill, border and label blend toward their hovered colors as hoverProgress goes
     * from 0 to 1. An inactive button ignores hover.
     */
    public static void button(class_332 context, int x, int y, int width, int height, String text,
                              float hoverProgress, boolean active, boolean danger) {
        double hover = active ? Math.max(0.0D, Math.min(1.0D, hoverProgress)) : 0.0D;
        int accent = danger ? RenrenixTokens.DANGER : GOLD;
        int fill = !active ? RenrenixTokens.CONTROL_PRESSED
                : ShapeRenderer.interpolateArgb(RenrenixTokens.CONTROL, RenrenixTokens.CONTROL_HOVER, hover);
        int border = !active ? RenrenixTokens.HAIRLINE_SOFT
                : ShapeRenderer.interpolateArgb(RenrenixTokens.HAIRLINE, accent, hover);
        int label = !active ? RenrenixTokens.TEXT_DISABLED
                : ShapeRenderer.interpolateArgb(danger ? RenrenixTokens.DANGER : TEXT,
                danger ? RenrenixTokens.TEXT : RenrenixTokens.GOLD_BRIGHT, hover);
        roundedFill(context, x + 2, y + 3, width, height, RenrenixTokens.RADIUS_MEDIUM, RenrenixTokens.SHADOW);
        roundedFill(context, x, y, width, height, RenrenixTokens.RADIUS_MEDIUM, fill);
        roundedBorder(context, x, y, width, height, RenrenixTokens.RADIUS_MEDIUM, border);
        RenrenixTextRenderer.drawCenteredInBox(context, class_310.method_1551().field_1772, text,
                x + 6, y, Math.max(1, width - 12), height, label, true, RenrenixTextRenderer.Size.BUTTON);
    }

    /** Filled round dial tinted with the accent color. */
    public static void medallion(class_332 context, int centerX, int centerY, int size, int accent, boolean selected) {
        int x = centerX - size / 2;
        int y = centerY - size / 2;
        int radius = size / 2;
        roundedFill(context, x, y, size, size, radius, RenrenixTokens.CANVAS);
        int tint = (selected ? 0x70000000 : 0x40000000) | (accent & 0x00FFFFFF);
        if (size > 6) {
            roundedFill(context, x + 3, y + 3, size - 6, size - 6, Math.max(0, radius - 3), tint);
        }
    }

    /** Rim drawn over a medallion and its icon. */
    public static void medallionFrame(class_332 context, int centerX, int centerY, int size, boolean selected) {
        int x = centerX - size / 2;
        int y = centerY - size / 2;
        int radius = size / 2;
        roundedBorder(context, x, y, size, size, radius, selected ? RenrenixTokens.GOLD : RenrenixTokens.GOLD_MUTED);
        if (size > 8) {
            roundedBorder(context, x + 2, y + 2, size - 4, size - 4, Math.max(0, radius - 2), RenrenixTokens.GOLD_DARK);
        }
    }

    /** Stylised fleur-de-lys of the given height, centred on the point. */
    public static void fleurDeLys(class_332 context, int centerX, int centerY, int size) {
        int unit = Math.max(1, size / 8);
        int top = centerY - size / 2;
        // Central petal: a column that widens toward the band.
        for (int row = 0; row < size / 2; row++) {
            int half = Math.max(unit / 2, row * 3 * unit / Math.max(1, size));
            context.method_25294(centerX - half, top + row, centerX + half + 1, top + row + 1, GOLD);
        }
        int bandY = centerY;
        // Side petals curling outward from the band.
        for (int step = 0; step < 3 * unit; step++) {
            context.method_25294(centerX - 2 * unit - step, bandY - step, centerX - unit - step, bandY - step + unit, GOLD);
            context.method_25294(centerX + unit + step + 1, bandY - step, centerX + 2 * unit + step + 1, bandY - step + unit, GOLD);
        }
        context.method_25294(centerX - 3 * unit, bandY, centerX + 3 * unit + 1, bandY + unit, RenrenixTokens.GOLD_BRIGHT);
        // Foot below the band.
        context.method_25294(centerX - unit, bandY + unit, centerX + unit + 1, centerY + size / 2, GOLD);
    }

    /** Brand mark: a small fleur-de-lys inside a gold ring. */
    public static void brandMark(class_332 context, int centerX, int centerY, int size) {
        medallion(context, centerX, centerY, size, RenrenixTokens.VIOLET, true);
        fleurDeLys(context, centerX, centerY, Math.max(4, size - 8));
        medallionFrame(context, centerX, centerY, size, true);
    }
}
