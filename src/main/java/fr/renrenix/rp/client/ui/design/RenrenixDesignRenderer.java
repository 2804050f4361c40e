/*
 * Draws the client interface's visual primitives onto a class_332 context: a darkened screen
 * backdrop, chamfered shells and panels, navigation items, list rows, icon frames, separators and
 * buttons, each with text cut to fit. Most public draw methods first skip null or empty
 * rectangles, then build their shapes from fillChamfered and borderChamfered, which reduce every
 * chamfered outline to axis-aligned rectangles passed to method_25294. Interactive elements take a
 * ControlState, with null treated as idle, and derive background, border and text colors from it
 * by fixed precedence. All text goes through fit, which restyles it and shortens it with an
 * ellipsis by binary search. Layers are painted in call order, so later calls cover earlier ones.
 */
package fr.renrenix.rp.client.ui.design;

import fr.renrenix.rp.client.font.UniformFontSelector;
import fr.renrenix.rp.client.ui.RenrenixUi;

import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5250;

/**
 * Draws the chamfered shells, panels, controls and fitted text of the client interface.
 */
public final class RenrenixDesignRenderer {
    /**
     * Horizontal padding in pixels: icons sit this far from a row's left edge, corner ticks this
     * far from the shell sides, header and footer separators are indented twice this, and button
     * labels lose this much on each side.
     */
    private static final int INSET = 8;
    /**
     * Four-pixel gap used both as the shell's shadow offset and as the spacing between a title
     * line and its subtitle.
     */
    private static final int TIGHT_GAP = 4;
    /**
     * Padding kept between an icon frame and the content placed inside it by iconContentBounds.
     */
    private static final int ICON_CONTENT_INSET = 4;

    private RenrenixDesignRenderer() {
    }

    /**
     * Lays a vertical gradient over the whole screen, then adds a side band at each edge; the two
     * bands pass 0xA8000000 and 0 in mirrored order, so each fades the same way relative to its
     * own screen edge. Bands are a ninth of the width but never under 48 px: at width 900 they are
     * 100 px, at width 300 they are 48 px, and below 96 px the two bands overlap.
     */
    public static void drawScreenVeil(class_332 context, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        context.method_25296(0, 0, width, height, RenrenixTokens.SCREEN_VEIL_TOP, RenrenixTokens.SCREEN_VEIL_BOTTOM);
        int sideWidth = Math.max(48, width / 9);
        RenrenixUi.horizontalGradient(context, 0, 0, sideWidth, height, 0xA8000000, 0);
        RenrenixUi.horizontalGradient(context, Math.max(0, width - sideWidth), 0, sideWidth, height, 0, 0xA8000000);
    }

    /**
     * Layer order matters: the shadow, offset 4 px right and down, is filled first so the shell
     * covers all but its offset strip. The outer border follows, then an inner border on the
     * bounds inset by SPACE_3 / 8 = 3 with a cut of 3. Corner ticks are drawn last, on top.
     */
    public static void drawShell(class_332 context, UiRect bounds) {
        if (!drawable(bounds)) {
            return;
        }
        UiRect shadow = bounds.translate(TIGHT_GAP, TIGHT_GAP);
        fillChamfered(context, shadow, RenrenixTokens.RADIUS_MEDIUM, RenrenixTokens.SHADOW);
        fillChamfered(context, bounds, RenrenixTokens.RADIUS_MEDIUM, RenrenixTokens.SHELL);
        borderChamfered(context, bounds, RenrenixTokens.RADIUS_MEDIUM, RenrenixTokens.GOLD_MUTED);
        borderChamfered(context, bounds.inset(RenrenixTokens.SPACE_3 / 8), RenrenixTokens.RADIUS_MEDIUM - 2,
                RenrenixTokens.GOLD_DARK);
        drawCornerTicks(context, bounds, RenrenixTokens.GOLD);
    }

    /**
     * Draws the shell first, so the navigation, main and optional inspector panels and the footer
     * are painted over it; a null workspace draws nothing.
     */
    public static void drawWorkspaceChrome(class_332 context, UiGrid.Workspace workspace) {
        if (workspace == null) {
            return;
        }
        drawShell(context, workspace.shell());
        drawPanel(context, workspace.navigation(), false);
        drawPanel(context, workspace.main(), false);
        if (workspace.hasInspector()) {
            drawPanel(context, workspace.inspector(), false);
        }
        drawFooter(context, workspace.footer());
    }

    /**
     * Elevated panels use PANEL_RAISED with a GOLD_MUTED border, others PANEL with a HAIRLINE
     * border, both with a cut of 4. A second border with cut 2 is added on the bounds inset by
     * SPACE_1 / 4 = 2, but only when that inset rectangle still has positive size.
     */
    public static void drawPanel(class_332 context, UiRect bounds, boolean elevated) {
        if (!drawable(bounds)) {
            return;
        }
        int background = elevated ? RenrenixTokens.PANEL_RAISED : RenrenixTokens.PANEL;
        fillChamfered(context, bounds, RenrenixTokens.RADIUS_MEDIUM - 1, background);
        borderChamfered(context, bounds, RenrenixTokens.RADIUS_MEDIUM - 1,
                elevated ? RenrenixTokens.GOLD_MUTED : RenrenixTokens.HAIRLINE);
        UiRect inner = bounds.inset(RenrenixTokens.SPACE_1 / 4);
        if (drawable(inner)) {
            borderChamfered(context, inner, RenrenixTokens.RADIUS_MEDIUM - 3, RenrenixTokens.GOLD_DARK);
        }
    }

    /**
     * Fills the header band flat, not chamfered, and lays a plain hairline separator along its
     * bottom row, indented 16 px from each side. A null title becomes empty text, and a null or
     * blank subtitle leaves the title alone, centered over the whole band.
     */
    public static void drawHeader(class_332 context, class_327 textRenderer, UiRect bounds, class_2561 title,
            class_2561 subtitle) {
        if (!drawable(bounds)) {
            return;
        }
        context.method_25294(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), RenrenixTokens.PANEL);
        drawSeparator(context, new UiRect(bounds.x() + INSET * 2, bounds.bottom() - RenrenixTokens.BORDER,
                Math.max(0, bounds.width() - INSET * 4), RenrenixTokens.BORDER), false);
        class_2561 cleanTitle = title == null ? class_2561.method_43473() : title;
        boolean hasSubtitle = subtitle != null && !subtitle.getString().isBlank();
        if (!hasSubtitle) {
            drawCenteredText(context, textRenderer, cleanTitle, bounds, RenrenixTokens.GOLD_BRIGHT, true);
            return;
        }
        // Two lines plus the 4 px gap form one block centered vertically: with a line height of 9
        // and a 40 px band the block is 22 px, so the title starts at y + 9 and the subtitle at y
        // + 22.
        int lineHeight = textRenderer.field_2000 * 2 + TIGHT_GAP;
        int firstY = bounds.y() + (bounds.height() - lineHeight) / 2;
        UiRect titleLine = new UiRect(bounds.x() + INSET * 2, firstY,
                Math.max(0, bounds.width() - INSET * 4), textRenderer.field_2000);
        UiRect subtitleLine = new UiRect(titleLine.x(), titleLine.bottom() + TIGHT_GAP, titleLine.width(),
                textRenderer.field_2000);
        drawCenteredText(context, textRenderer, cleanTitle, titleLine, RenrenixTokens.GOLD_BRIGHT, true);
        drawCenteredText(context, textRenderer, subtitle, subtitleLine, RenrenixTokens.TEXT_MUTED, false);
    }

    /**
     * Flat band with an ornamented separator on its top row, indented 16 px from each side.
     */
    public static void drawFooter(class_332 context, UiRect bounds) {
        if (!drawable(bounds)) {
            return;
        }
        context.method_25294(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), RenrenixTokens.PANEL);
        drawSeparator(context, new UiRect(bounds.x() + INSET * 2, bounds.y(), Math.max(0, bounds.width() - INSET * 4),
                RenrenixTokens.BORDER), true);
    }

    /**
     * Background precedence is selected, then hovered or focused, then raised; a disabled item
     * falls back to PANEL whatever its other flags. Selected items also get a 2 px GOLD_BRIGHT bar
     * on the left edge, inset 4 px top and bottom.
     */
    public static void drawNavItem(class_332 context, class_327 textRenderer, UiRect bounds, class_2561 label,
            ControlState state) {
        if (!drawable(bounds)) {
            return;
        }
        ControlState cleanState = state == null ? ControlState.idle() : state;
        int background = cleanState.selected() ? RenrenixTokens.CONTROL_SELECTED
                : cleanState.hovered() || cleanState.focused() ? RenrenixTokens.CONTROL_HOVER : RenrenixTokens.PANEL_RAISED;
        if (!cleanState.enabled()) {
            background = RenrenixTokens.PANEL;
        }
        fillChamfered(context, bounds, RenrenixTokens.RADIUS_MEDIUM - 1, background);
        borderChamfered(context, bounds, RenrenixTokens.RADIUS_MEDIUM - 1, controlBorder(cleanState));
        if (cleanState.selected()) {
            context.method_25294(bounds.x(), bounds.y() + INSET / 2, bounds.x() + 2,
                    bounds.bottom() - INSET / 2, RenrenixTokens.GOLD_BRIGHT);
        }
        UiRect icon = navIconBounds(bounds);
        drawIconFrame(context, icon, cleanState);
        int textColor = cleanState.enabled() ? RenrenixTokens.TEXT : RenrenixTokens.TEXT_DISABLED;
        // The label appears only when the item is at least GRID * 13 = 104 px wide; narrower items
        // show just the icon frame. The label starts 16 px right of the icon, and its width
        // subtracts 24 px from the span after the icon, so it stops 8 px before the item's right
        // edge.
        if (bounds.width() >= RenrenixTokens.GRID * 13) {
            UiRect labelBounds = new UiRect(icon.right() + RenrenixTokens.SPACE_2, bounds.y(),
                    Math.max(0, bounds.right() - icon.right() - RenrenixTokens.SPACE_3), bounds.height());
            drawLeftText(context, textRenderer, label, labelBounds, textColor, false);
        }
        drawFocusRing(context, bounds, cleanState);
    }

    /**
     * Same chamfered shell as drawNavItem, except that focus does not change the background, only
     * the border and focus ring. The row is split left to right into icon, copy and a trailing
     * label right-aligned at the end.
     */
    public static void drawListRow(class_332 context, class_327 textRenderer, UiRect bounds, class_2561 title,
            class_2561 subtitle, class_2561 trailing, ControlState state) {
        if (!drawable(bounds)) {
            return;
        }
        ControlState cleanState = state == null ? ControlState.idle() : state;
        int background = cleanState.selected() ? RenrenixTokens.CONTROL_SELECTED
                : cleanState.hovered() ? RenrenixTokens.CONTROL_HOVER : RenrenixTokens.PANEL_RAISED;
        if (!cleanState.enabled()) {
            background = RenrenixTokens.PANEL;
        }
        fillChamfered(context, bounds, RenrenixTokens.RADIUS_MEDIUM - 1, background);
        borderChamfered(context, bounds, RenrenixTokens.RADIUS_MEDIUM - 1, controlBorder(cleanState));
        UiRect icon = listIconBounds(bounds);
        drawIconFrame(context, icon, cleanState);
        class_2561 cleanTrailing = trailing == null ? class_2561.method_43473() : trailing;
        // The trailing label is capped at a third of the row width, ends 16 px before the right
        // edge and never starts left of the icon's right edge. Example: a row at x 0, 300 wide and
        // 48 high gets an icon spanning 8..40; a 50 px trailing text starts at 234, and the copy
        // runs from 56 to 218, leaving a 16 px gap before it.
        int trailingWidth = Math.min(textRenderer.method_27525(cleanTrailing), Math.max(0, bounds.width() / 3));
        UiRect trailingBounds = new UiRect(Math.max(icon.right(), bounds.right() - trailingWidth - RenrenixTokens.SPACE_2),
                bounds.y(), trailingWidth, bounds.height());
        int textStart = icon.right() + RenrenixTokens.SPACE_2;
        // Without trailing text the copy runs to 16 px before the right edge; textEnd is never
        // below textStart, so the copy width is never negative.
        int textEnd = Math.max(textStart, trailingBounds.x() - (trailingWidth > 0 ? RenrenixTokens.SPACE_2 : 0));
        UiRect copyBounds = new UiRect(textStart, bounds.y(), textEnd - textStart, bounds.height());
        boolean hasSubtitle = subtitle != null && !subtitle.getString().isBlank();
        int primaryColor = cleanState.enabled() ? RenrenixTokens.TEXT : RenrenixTokens.TEXT_DISABLED;
        if (hasSubtitle) {
            // With a subtitle, both lines form a block of two line heights plus 4 px centered in
            // the copy area; without one, the title is centered vertically in the full copy area.
            int copyHeight = textRenderer.field_2000 * 2 + TIGHT_GAP;
            int top = copyBounds.y() + (copyBounds.height() - copyHeight) / 2;
            drawLeftText(context, textRenderer, title, new UiRect(copyBounds.x(), top, copyBounds.width(), textRenderer.field_2000),
                    primaryColor, false);
            drawLeftText(context, textRenderer, subtitle, new UiRect(copyBounds.x(), top + textRenderer.field_2000 + TIGHT_GAP,
                    copyBounds.width(), textRenderer.field_2000),
                    cleanState.enabled() ? RenrenixTokens.TEXT_MUTED : RenrenixTokens.TEXT_DISABLED, false);
        } else {
            drawLeftText(context, textRenderer, title, copyBounds, primaryColor, false);
        }
        // A zero trailing width, from empty text or from a row under 3 px wide where a third
        // rounds to 0, skips the trailing draw.
        if (trailingWidth > 0) {
            drawRightText(context, textRenderer, cleanTrailing, trailingBounds,
                    cleanState.enabled() ? RenrenixTokens.GOLD_BRIGHT : RenrenixTokens.TEXT_DISABLED, false);
        }
        drawFocusRing(context, bounds, cleanState);
    }

    /**
     * The frame border shows selection in GOLD and hover in VIOLET_SOFT; focus and the enabled
     * flag do not change it. An inner border inset 2 px per side is drawn only when both sides are
     * at least GRID + 4 = 12 px, which keeps that border at 8 px or more.
     */
    public static void drawIconFrame(class_332 context, UiRect bounds, ControlState state) {
        if (!drawable(bounds)) {
            return;
        }
        ControlState cleanState = state == null ? ControlState.idle() : state;
        RenrenixUi.roundedFill(context, bounds.x(), bounds.y(), bounds.width(), bounds.height(),
                RenrenixTokens.RADIUS_MEDIUM, RenrenixTokens.CANVAS);
        RenrenixUi.roundedBorder(context, bounds.x(), bounds.y(), bounds.width(), bounds.height(),
                RenrenixTokens.RADIUS_MEDIUM,
                cleanState.selected() ? RenrenixTokens.GOLD : cleanState.hovered()
                ? RenrenixTokens.VIOLET_SOFT : RenrenixTokens.HAIRLINE);
        if (bounds.width() >= RenrenixTokens.GRID + RenrenixTokens.BORDER * 4
                && bounds.height() >= RenrenixTokens.GRID + RenrenixTokens.BORDER * 4) {
            RenrenixUi.roundedBorder(context, bounds.x() + RenrenixTokens.BORDER * 2,
                    bounds.y() + RenrenixTokens.BORDER * 2,
                    bounds.width() - RenrenixTokens.BORDER * 4,
                    bounds.height() - RenrenixTokens.BORDER * 4,
                    Math.max(RenrenixTokens.FOCUS_RING, RenrenixTokens.RADIUS_SMALL),
                    cleanState.selected() ? RenrenixTokens.VIOLET : RenrenixTokens.HAIRLINE_SOFT);
        }
    }

    /**
     * The line sits on the middle row of the bounds. With ornament and at least SPACE_5 = 40 px of
     * width, the line breaks 8 px either side of the center and two diamonds are stacked there,
     * radius 3 in VIOLET_SOFT under radius 2 in GOLD; otherwise a single HAIRLINE runs the full
     * width.
     */
    public static void drawSeparator(class_332 context, UiRect bounds, boolean ornament) {
        if (!drawable(bounds)) {
            return;
        }
        int y = bounds.y() + bounds.height() / 2;
        int left = bounds.x();
        int right = bounds.right();
        if (ornament && bounds.width() >= RenrenixTokens.SPACE_5) {
            int center = bounds.centerX();
            context.method_25294(left, y, center - RenrenixTokens.SPACE_1, y + RenrenixTokens.BORDER, RenrenixTokens.GOLD_MUTED);
            context.method_25294(center + RenrenixTokens.SPACE_1, y, right, y + RenrenixTokens.BORDER,
                    RenrenixTokens.GOLD_MUTED);
            drawDiamond(context, center, y, RenrenixTokens.RADIUS_SMALL, RenrenixTokens.VIOLET_SOFT);
            drawDiamond(context, center, y, RenrenixTokens.BORDER + RenrenixTokens.BORDER, RenrenixTokens.GOLD);
            return;
        }
        context.method_25294(left, y, right, y + RenrenixTokens.BORDER, RenrenixTokens.HAIRLINE);
    }

    public static void drawButton(class_332 context, class_327 textRenderer, UiRect bounds, class_2561 label,
            ControlState state, ButtonTone tone) {
        if (!drawable(bounds)) {
            return;
        }
        ControlState cleanState = state == null ? ControlState.idle() : state;
        ButtonTone cleanTone = tone == null ? ButtonTone.SECONDARY : tone;
        int background = buttonFill(cleanState, cleanTone);
        fillChamfered(context, bounds, RenrenixTokens.RADIUS_MEDIUM - 1, background);
        borderChamfered(context, bounds, RenrenixTokens.RADIUS_MEDIUM - 1, buttonBorder(cleanState, cleanTone));
        if (cleanState.enabled() && cleanTone == ButtonTone.PRIMARY) {
            context.method_25294(bounds.x() + RenrenixTokens.SPACE_2, bounds.bottom() - RenrenixTokens.FOCUS_RING,
                    bounds.right() - RenrenixTokens.SPACE_2, bounds.bottom() - RenrenixTokens.BORDER,
                    RenrenixTokens.GOLD_BRIGHT);
        }
        if (cleanState.enabled() && cleanState.pressed()) {
            context.method_25294(bounds.x() + INSET, bounds.y() + RenrenixTokens.FOCUS_RING, bounds.right() - INSET,
                    bounds.y() + RenrenixTokens.FOCUS_RING + RenrenixTokens.BORDER, RenrenixTokens.GOLD_MUTED);
        }
        // Text color precedence: disabled wins, then the DANGER tone, then hover or focus, then
        // plain TEXT. The label is centered in the bounds narrowed by 8 px left and right, so fit
        // shortens it against that narrower width.
        int textColor = !cleanState.enabled() ? RenrenixTokens.TEXT_DISABLED
                : cleanTone == ButtonTone.DANGER ? RenrenixTokens.DANGER
                : cleanState.hovered() || cleanState.focused() ? RenrenixTokens.GOLD_BRIGHT : RenrenixTokens.TEXT;
        drawCenteredText(context, textRenderer, label, bounds.inset(INSET, 0, INSET, 0), textColor, true);
        drawFocusRing(context, bounds, cleanState);
    }

    /**
     * Text is fitted to the bounds width first and then centered by its fitted width, so shortened
     * text is centered as drawn; a null textRenderer draws nothing.
     */
    public static void drawCenteredText(class_332 context, class_327 textRenderer, class_2561 text,
            UiRect bounds, int color, boolean shadow) {
        if (!drawable(bounds) || textRenderer == null) {
            return;
        }
        class_2561 fitted = fit(textRenderer, text, bounds.width());
        int x = UiTextLayout.centeredX(bounds, textRenderer.method_27525(fitted));
        int y = UiTextLayout.centeredBaselineY(bounds, textRenderer.field_2000);
        context.method_51439(textRenderer, fitted, x, y, color, shadow);
    }

    /**
     * The icon is at most ICON_SIZE = 32 px square and also fits within both sides less 16 px; it
     * is placed 8 px from the left and centered vertically. Example: a 40 px high item gets a 24
     * px icon at y + 8, while a 10 px high item gets size 0.
     */
    public static UiRect navIconBounds(UiRect navItem) {
        int size = Math.min(RenrenixTokens.ICON_SIZE,
                Math.max(0, Math.min(navItem.width() - RenrenixTokens.SPACE_2,
                        navItem.height() - RenrenixTokens.SPACE_2)));
        return new UiRect(navItem.x() + INSET, navItem.y() + (navItem.height() - size) / 2, size, size);
    }

    /**
     * Unlike navIconBounds, the size depends only on the row height, so a very narrow row can
     * still receive a full 32 px icon.
     */
    public static UiRect listIconBounds(UiRect row) {
        int size = Math.min(RenrenixTokens.ICON_SIZE, Math.max(0, row.height() - RenrenixTokens.SPACE_2));
        return new UiRect(row.x() + INSET, row.y() + (row.height() - size) / 2, size, size);
    }

    /**
     * Passes the frame through inset with ICON_CONTENT_INSET, giving the area for content drawn
     * inside an icon frame.
     */
    public static UiRect iconContentBounds(UiRect iconFrame) {
        return iconFrame.inset(ICON_CONTENT_INSET);
    }

    /**
     * Drawn at bounds.x with the baseline centered vertically; the text is fitted to the bounds
     * width.
     */
    private static void drawLeftText(class_332 context, class_327 textRenderer, class_2561 text, UiRect bounds,
            int color, boolean shadow) {
        if (!drawable(bounds)) {
            return;
        }
        class_2561 fitted = fit(textRenderer, text, bounds.width());
        int y = UiTextLayout.centeredBaselineY(bounds, textRenderer.field_2000);
        context.method_51439(textRenderer, fitted, bounds.x(), y, color, shadow);
    }

    /**
     * Positioned from the fitted width, so shortened text still ends at the right edge.
     */
    private static void drawRightText(class_332 context, class_327 textRenderer, class_2561 text, UiRect bounds,
            int color, boolean shadow) {
        if (!drawable(bounds)) {
            return;
        }
        class_2561 fitted = fit(textRenderer, text, bounds.width());
        int x = UiTextLayout.rightAlignedX(bounds, textRenderer.method_27525(fitted));
        int y = UiTextLayout.centeredBaselineY(bounds, textRenderer.field_2000);
        context.method_51439(textRenderer, fitted, x, y, color, shadow);
    }

    /**
     * Returns a copy of the text, empty when null, restyled with
     * UniformFontSelector.UNIFORM_WITH_ICONS, so every width measured here uses the same style
     * that is drawn. Text that already fits, or any text when the width is not positive, comes
     * back unshortened; if even the ellipsis alone is wider than the limit, empty text is
     * returned.
     */
    private static class_2561 fit(class_327 textRenderer, class_2561 text, int maximumWidth) {
        class_2561 sourceText = text == null ? class_2561.method_43473() : text;
        class_2561 clean = sourceText.method_27661().method_10862(
                sourceText.method_10866().method_27704(UniformFontSelector.UNIFORM_WITH_ICONS));
        if (maximumWidth <= 0 || textRenderer.method_27525(clean) <= maximumWidth) {
            return clean;
        }
        String source = clean.getString();
        String ellipsis = "…";
        if (textRenderer.method_27525(class_2561.method_43470(ellipsis).method_10862(clean.method_10866())) > maximumWidth) {
            return class_2561.method_43473();
        }
        // Binary search for the longest prefix that still fits together with the ellipsis.
        int low = 0;
        // low always names a prefix length known to fit, since length 0 plus the ellipsis was
        // checked above. The upward-rounded middle guarantees progress: when high is low + 1 it
        // tests high, and either bound then meets the other. For a 10-character source the first
        // probe is 5; fitting moves low to 5, failing moves high to 4.
        int high = source.length();
        while (low < high) {
            int middle = (low + high + 1) >>> 1;
            String candidate = source.substring(0, middle) + ellipsis;
            if (textRenderer.method_27525(class_2561.method_43470(candidate).method_10862(clean.method_10866())) <= maximumWidth) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        // Rebuilt from the plain string with the top-level style only, so formatting on nested
        // parts of the original text is not kept in shortened output.
        class_5250 fitted = class_2561.method_43470(source.substring(0, low) + ellipsis);
        return fitted.method_10862(clean.method_10866());
    }

    /**
     * Border precedence differs from the background order in drawNavItem: focus outranks selection
     * here, so a focused selected item gets a GOLD_BRIGHT border. Disabled overrides all other
     * flags.
     */
    private static int controlBorder(ControlState state) {
        if (!state.enabled()) {
            return RenrenixTokens.HAIRLINE_SOFT;
        }
        if (state.focused()) {
            return RenrenixTokens.GOLD_BRIGHT;
        }
        if (state.selected()) {
            return RenrenixTokens.GOLD;
        }
        if (state.hovered()) {
            return RenrenixTokens.VIOLET_SOFT;
        }
        return RenrenixTokens.HAIRLINE;
    }

    /**
     * Disabled beats pressed, pressed beats tone, and primary tone is treated like selection;
     * hovered or focused primary or selected buttons use the literal 0xFF71408C instead of a
     * token.
     */
    private static int buttonFill(ControlState state, ButtonTone tone) {
        if (!state.enabled()) {
            return RenrenixTokens.PANEL;
        }
        if (state.pressed()) {
            return RenrenixTokens.CONTROL_PRESSED;
        }
        if (tone == ButtonTone.PRIMARY || state.selected()) {
            return state.hovered() || state.focused() ? 0xFF71408C : RenrenixTokens.CONTROL_SELECTED;
        }
        if (state.hovered() || state.focused()) {
            return RenrenixTokens.CONTROL_HOVER;
        }
        return RenrenixTokens.CONTROL;
    }

    /**
     * Focus outranks tone, so a focused danger button shows GOLD_BRIGHT rather than DANGER; danger
     * in turn outranks primary and selection.
     */
    private static int buttonBorder(ControlState state, ButtonTone tone) {
        if (!state.enabled()) {
            return RenrenixTokens.HAIRLINE_SOFT;
        }
        if (state.focused()) {
            return RenrenixTokens.GOLD_BRIGHT;
        }
        if (tone == ButtonTone.DANGER) {
            return RenrenixTokens.DANGER;
        }
        if (tone == ButtonTone.PRIMARY || state.selected()) {
            return RenrenixTokens.GOLD;
        }
        return state.hovered() ? RenrenixTokens.VIOLET_SOFT : RenrenixTokens.HAIRLINE;
    }

    /**
     * Drawn only for enabled, focused controls at least RADIUS_MEDIUM = 5 px in each direction, as
     * a chamfered GOLD_BRIGHT border with cut 2 on the bounds inset by FOCUS_RING; callers draw it
     * last, after fill and text.
     */
    private static void drawFocusRing(class_332 context, UiRect bounds, ControlState state) {
        if (!state.enabled() || !state.focused()
                || bounds.width() < RenrenixTokens.RADIUS_MEDIUM
                || bounds.height() < RenrenixTokens.RADIUS_MEDIUM) {
            return;
        }
        borderChamfered(context, bounds.inset(RenrenixTokens.FOCUS_RING), RenrenixTokens.FOCUS_RING,
                RenrenixTokens.GOLD_BRIGHT);
    }

    /**
     * The cut is clamped to half the shorter side, so cut 4 on a 6 px high rectangle becomes 3.
     * Two overlapping rectangles form a cross that leaves cut-sized square notches at the corners,
     * and the loop fills each notch with 1 px strips that step one pixel outward per row. With cut
     * 4, row 0 is inset 4 by the first rectangle, rows 1, 2 and 3 are inset 3, 2 and 1 by the
     * loop, and row 4 onward is full width.
     */
    private static void fillChamfered(class_332 context, UiRect bounds, int cut, int color) {
        if (!drawable(bounds)) {
            return;
        }
        int cleanCut = Math.max(0, Math.min(cut, Math.min(bounds.width(), bounds.height()) / 2));
        context.method_25294(bounds.x() + cleanCut, bounds.y(), bounds.right() - cleanCut, bounds.bottom(), color);
        context.method_25294(bounds.x(), bounds.y() + cleanCut, bounds.right(), bounds.bottom() - cleanCut, color);
        for (int offset = RenrenixTokens.BORDER; offset < cleanCut; offset++) {
            int inset = cleanCut - offset;
            context.method_25294(bounds.x() + inset, bounds.y() + offset, bounds.right() - inset,
                    bounds.y() + offset + RenrenixTokens.BORDER, color);
            context.method_25294(bounds.x() + inset, bounds.bottom() - offset - RenrenixTokens.BORDER,
                    bounds.right() - inset, bounds.bottom() - offset, color);
        }
    }

    /**
     * Edges are 1 px thick and stop cut pixels short of each corner; the loop closes each corner
     * with one pixel per offset along a diagonal. At the top left, offset 0 sits just above the
     * left edge's start at y + cut, and offset cut - 1 sits just left of the top edge's start at x
     * + cut, so the diagonal joins both edges without gaps. Bounds under 2 px in either direction
     * draw nothing.
     */
    private static void borderChamfered(class_332 context, UiRect bounds, int cut, int color) {
        if (bounds == null || bounds.width() < RenrenixTokens.BORDER * 2
                || bounds.height() < RenrenixTokens.BORDER * 2) {
            return;
        }
        int cleanCut = Math.max(0, Math.min(cut, Math.min(bounds.width(), bounds.height()) / 2));
        int thickness = RenrenixTokens.BORDER;
        context.method_25294(bounds.x() + cleanCut, bounds.y(), bounds.right() - cleanCut, bounds.y() + thickness, color);
        context.method_25294(bounds.x() + cleanCut, bounds.bottom() - thickness, bounds.right() - cleanCut,
                bounds.bottom(), color);
        context.method_25294(bounds.x(), bounds.y() + cleanCut, bounds.x() + thickness,
                bounds.bottom() - cleanCut, color);
        context.method_25294(bounds.right() - thickness, bounds.y() + cleanCut, bounds.right(),
                bounds.bottom() - cleanCut, color);
        for (int offset = 0; offset < cleanCut; offset++) {
            context.method_25294(bounds.x() + offset, bounds.y() + cleanCut - offset - thickness,
                    bounds.x() + offset + thickness, bounds.y() + cleanCut - offset, color);
            context.method_25294(bounds.right() - offset - thickness, bounds.y() + cleanCut - offset - thickness,
                    bounds.right() - offset, bounds.y() + cleanCut - offset, color);
            context.method_25294(bounds.x() + offset, bounds.bottom() - cleanCut + offset,
                    bounds.x() + offset + thickness, bounds.bottom() - cleanCut + offset + thickness, color);
            context.method_25294(bounds.right() - offset - thickness, bounds.bottom() - cleanCut + offset,
                    bounds.right() - offset, bounds.bottom() - cleanCut + offset + thickness, color);
        }
    }

    private static void drawCornerTicks(class_332 context, UiRect bounds, int color) {
        int length = Math.min(RenrenixTokens.SPACE_2, Math.max(TIGHT_GAP, Math.min(bounds.width(), bounds.height()) / 5));
        context.method_25294(bounds.x() + INSET, bounds.y() + RenrenixTokens.RADIUS_SMALL,
                bounds.x() + INSET + length, bounds.y() + RenrenixTokens.RADIUS_SMALL + RenrenixTokens.BORDER, color);
        context.method_25294(bounds.right() - INSET - length, bounds.y() + RenrenixTokens.RADIUS_SMALL,
                bounds.right() - INSET, bounds.y() + RenrenixTokens.RADIUS_SMALL + RenrenixTokens.BORDER, color);
        context.method_25294(bounds.x() + INSET, bounds.bottom() - RenrenixTokens.RADIUS_SMALL - RenrenixTokens.BORDER,
                bounds.x() + INSET + length, bounds.bottom() - RenrenixTokens.RADIUS_SMALL, color);
        context.method_25294(bounds.right() - INSET - length,
                bounds.bottom() - RenrenixTokens.RADIUS_SMALL - RenrenixTokens.BORDER, bounds.right() - INSET,
                bounds.bottom() - RenrenixTokens.RADIUS_SMALL, color);
    }

    /**
     * Stacks one-pixel rows 2 * (radius - |row|) + 1 wide, centered on centerX, so radius 2 gives
     * rows of 1, 3, 5, 3 and 1 px; radii below 1 are raised to 1.
     */
    private static void drawDiamond(class_332 context, int centerX, int centerY, int radius, int color) {
        int cleanRadius = Math.max(1, radius);
        for (int row = -cleanRadius; row <= cleanRadius; row++) {
            int halfWidth = cleanRadius - Math.abs(row);
            context.method_25294(centerX - halfWidth, centerY + row, centerX + halfWidth + 1, centerY + row + 1, color);
        }
    }

    /**
     * Shared guard: null bounds or a zero or negative width or height means nothing is drawn.
     */
    private static boolean drawable(UiRect bounds) {
        return bounds != null && bounds.width() > 0 && bounds.height() > 0;
    }

    /**
     * Tone selects fill, border and text color in buttonFill, buttonBorder and drawButton; a null
     * tone becomes SECONDARY.
     */
    public enum ButtonTone {
        PRIMARY,
        SECONDARY,
        DANGER
    }

    /**
     * For control fills, borders and text colors, a disabled state overrides the other flags,
     * while drawIconFrame and the selected bar in drawNavItem ignore it; the focus ring needs both
     * enabled and focused.
     */
    public record ControlState(boolean enabled, boolean hovered, boolean focused, boolean pressed, boolean selected) {
        /**
         * Used in place of a null state: enabled, with every other flag off.
         */
        public static ControlState idle() {
            return new ControlState(true, false, false, false, false);
        }

        public static ControlState of(boolean enabled, boolean hovered, boolean focused, boolean pressed,
                boolean selected) {
            return new ControlState(enabled, hovered, focused, pressed, selected);
        }
    }
}
