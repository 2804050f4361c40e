/*
 * Draws queued gameplay notices as a column of cards scaled to the window, backed by a
 * GameplayNoticeStack. On each call, method_1986 sizes every notice's card with cardLayout and
 * ticks the stack against the available height and each notice's reading duration. It then draws
 * the visible cards top to bottom, each followed by CARD_GAP, and adds a strip counting waiting
 * notices. method_29050 uses the same layout, so the reported height follows the current visible
 * views. A sound plays when new cards join after the first frame that drew cards.
 */
package fr.renrenix.rp.client.notifications;

import fr.renrenix.rp.client.BoatCinematicState;
import fr.renrenix.rp.client.HelpopTicketNotificationHud;
import fr.renrenix.rp.client.ui.engine.render.ShapeRenderer;
import fr.renrenix.rp.client.ui.engine.render.UiTextSampling;
import fr.renrenix.rp.notifications.GameplayNotice;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_1041;
import net.minecraft.class_1109;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_368;
import net.minecraft.class_374;

public final class GameplayToast implements class_368 {
    /**
     * Identity object returned by method_1987, which GameplayNotifications uses to find an
     * existing instance.
     */
    public static final Object TYPE = new Object();
    public static final int CARD_HEIGHT = 72;
    public static final int CARD_WIDTH = 360;
    public static final int CARD_GAP = 6;
    private static final int BACKLOG_HEIGHT = 16;
    private final GameplayNoticeStack stack = new GameplayNoticeStack();
    /**
     * Stays false until the first frame that draws cards, so the arrival sound is skipped for the
     * first batch. clear resets it.
     */
    private boolean displayed;

    public void add(GameplayNotice notice) { stack.add(notice); }

    public void clear() { stack.clear(); displayed = false; }
    /**
     * Pending slots also count, so notices still waiting for room keep this true.
     */
    public boolean hasCards() { return !stack.views().isEmpty() || stack.pendingCount() > 0; }

    public void pause(long nowMs) { stack.pause(nowMs); }

    @Override
    public Object method_1987() { return TYPE; }

    public static CompactNoticeLayout layout() {
        class_1041 window = class_310.method_1551().method_22683();
        // Caps the canvas width at CARD_WIDTH instead of CompactNoticeLayout.MAX_WIDTH, with the
        // height fixed at CARD_HEIGHT.
        return CompactNoticeLayout.forViewport(window.method_4486(), window.method_4502(), window.method_4495(), CARD_HEIGHT, CARD_WIDTH);
    }

    public static int availableHeight(int physicalHeight, float renderScale) {
        // Converts the window height to canvas units and reserves 8 units plus the backlog strip.
        // For example, 1080 at render scale 0.5 gives 2160 - 24 = 2136. The 0.01 floor prevents
        // division by zero.
        return Math.max(1, (int) Math.floor(physicalHeight / Math.max(0.01f, renderScale)) - 8 - BACKLOG_HEIGHT);
    }

    public static int visibleCapacity(int physicalHeight, float renderScale) {
        // Adding one CARD_GAP lets the last card go without its trailing gap. For example, (2136 +
        // 6) / 78 = 27, which is clamped to 4.
        return Math.max(1, Math.min(GameplayNoticeStack.MAX_VISIBLE, (availableHeight(physicalHeight, renderScale) + CARD_GAP) / (CARD_HEIGHT + CARD_GAP)));
    }

    @Override
    public int method_29049() { return layout().guiWidth(); }

    @Override
    public int method_29050() {
        CompactNoticeLayout layout = layout();
        // Each visible card counts its height plus CARD_GAP, matching how method_1986 moves down
        // between cards.
        int occupied = stack.views().stream().mapToInt(view -> cardLayout(view.entry().notice(), layout.canvasWidth()).height() + CARD_GAP).sum();
        // The last gap is removed, at least CARD_HEIGHT is reported, and 16 is added when notices
        // wait. For example, two 72-high cards give 156 - 6 + 16 = 166, and at render scale 0.5
        // that becomes 83.
        int height = Math.max(CARD_HEIGHT, occupied - CARD_GAP) + (stack.pendingCount() > 0 ? BACKLOG_HEIGHT : 0);
        return (int) Math.ceil(height * layout.renderScale());
    }

    @Override
    public int method_45072() { return 5; }

    /**
     * Leaves 12 units of margin and never goes below 1. For example, a screen width of 300 gives
     * 288.
     */
    public static int widthFor(int screenWidth) { return Math.max(1, Math.min(CARD_WIDTH, screenWidth - 12)); }

    @Override
    public class_368.class_369 method_1986(class_332 context, class_374 manager, long startTime) {
        class_310 client = class_310.method_1551();
        // Without client.field_1724 or field_1687, the stack is emptied and field_2209 is
        // returned.
        if (client.field_1724 == null || client.field_1687 == null) { clear(); return class_368.class_369.field_2209; }
        // Countdowns are paused while the notifications are hidden.
        boolean hidden = isHidden(client);
        CompactNoticeLayout layout = layout();
        // Every card layout in this frame uses this canvas width.
        int width = layout.canvasWidth();
        double accessibilityTextScale = manager.method_48221();
        // The height function includes CARD_GAP, so one extra CARD_GAP is added to the budget for
        // the last card's gap.
        List<GameplayNoticeStack.View> views = stack.tickSized(class_156.method_658(), hidden, availableHeight(client.method_22683().method_4502(), layout.renderScale()) + CARD_GAP,
                notice -> cardLayout(notice, width).height() + CARD_GAP,
                notice -> durationFor(notice, accessibilityTextScale));
        // A hidden frame still ticks the stack, which freezes the countdowns, but draws nothing.
        if (hidden) return class_368.class_369.field_2210;
        if (views.isEmpty()) return class_368.class_369.field_2209;
        // Uses introducedCount from the tick just made, so the sound plays only for arrivals after
        // this instance has already drawn cards.
        if (displayed && stack.introducedCount() > 0) {
            client.method_1483().method_4873(class_1109.method_4758(class_3417.field_14561, 1.0f));
        }
        displayed = true;
        // Everything below is drawn in canvas units scaled by renderScale. The matching
        // method_22909 in finally runs even if drawing throws.
        context.method_51448().method_22903();
        try {
            context.method_51448().method_22905(layout.renderScale(), layout.renderScale(), 1f);
            for (GameplayNoticeStack.View view : views) {
                GameplayNoticeCardLayout cardLayout = cardLayout(view.entry().notice(), width);
                drawCard(context, view.entry(), cardLayout, view.remainingMillis(), view.durationMillis());
                // Moves down by the card height plus the gap, so the next card starts below this
                // one.
                context.method_51448().method_46416(0f, cardLayout.height() + CARD_GAP, 0f);
            }
            if (stack.pendingCount() > 0) {
                // Drawn after the last translation, so the strip's y of -5 places it in the gap
                // below the last card.
                String extra = "+" + stack.pendingCount() + " en attente";
                float textScale = 1.25f;
                // Width is the text at scale 1.25 plus 16 of padding, capped at width - 12, then
                // centered on the canvas.
                int extraWidth = Math.min(width - 12, (int)Math.ceil(measureUniform(extra) * textScale) + 16);
                int extraX = (width - extraWidth) / 2;
                ShapeRenderer.roundedRect(context, extraX, -5, extraWidth, 15, 6, 0xF7101526);
                ShapeRenderer.roundedOutline(context, extraX, -5, extraWidth, 15, 6, 1, 0xAABBA16B);
                drawCentered(context, extra, extraX, -4f, extraWidth, 0xFFEACF8A, textScale);
            }
        } finally {
            context.method_51448().method_22909();
        }
        return class_368.class_369.field_2210;
    }

    public static boolean isHidden(class_310 client) {
        // Hidden when client.field_1690.field_1842 is true, a boat cinematic is active, or the
        // help ticket HUD is showing.
        return client.field_1690.field_1842 || BoatCinematicState.active() || HelpopTicketNotificationHud.isShowing();
    }

    public static GameplayNoticeCardLayout cardLayout(GameplayNotice notice, int cardWidth) {
        CompactNoticeLayout layout = layout();
        // Passes the window's available height, so resolve picks the largest text scale that still
        // fits. measureUniform supplies unscaled widths.
        return GameplayNoticeCardLayout.resolve(notice.title(), notice.message(), cardWidth, availableHeight(class_310.method_1551().method_22683().method_4502(), layout.renderScale()), GameplayToast::measureUniform);
    }

    public static long durationFor(GameplayNotice notice, double accessibilityTextScale) {
        // The duration depends only on text length and the accessibility scale.
        return GameplayNoticeCardLayout.readingDurationMillis(notice.title(), notice.message(), accessibilityTextScale);
    }

    public static class_2561 bodyText(String message) {
        return RpText.readable(message);
    }

    public static int measureUniform(String value) {
        // Measures the text after RpText.readable, the same form that drawLine renders, so widths
        // match what is drawn.
        return class_310.method_1551().field_1772.method_27525(bodyText(value));
    }

    public static void drawCard(class_332 context, GameplayNoticeQueue.Entry entry, int visibleWidth, long remainingMs) {
        // Overload that builds the card layout and duration from the notice itself, taking the
        // accessibility scale from method_48221 on method_1566.
        drawCard(context, entry, cardLayout(entry.notice(), visibleWidth), remainingMs, durationFor(entry.notice(), class_310.method_1551().method_1566().method_48221()));
    }

    private static void drawCard(class_332 context, GameplayNoticeQueue.Entry entry, GameplayNoticeCardLayout cardLayout, long remainingMs, long durationMs) {
        class_310 client = class_310.method_1551();
        int cardWidth = cardLayout.width();
        int cardHeight = cardLayout.height();
        context.method_51448().method_22903();
        // The background is drawn at quarter scale with coordinates multiplied by 4, so corners
        // and insets can use fractions of a canvas unit. For example, radius 28 is 7 units and
        // inset 3 is 0.75.
        context.method_51448().method_22905(0.25f, 0.25f, 1f);
        try {
            int scaledWidth = cardWidth * 4;
            int scaledHeight = cardHeight * 4;
            ShapeRenderer.roundedRect(context, 4, 6, scaledWidth - 8, scaledHeight - 8, 28, 0x50000000); // ombre douce
            // The border rectangle is 4 narrower and 8 shorter in quarter units, which is 1 and 2
            // canvas units. This leaves room for the offset shadow.
            ShapeRenderer.roundedRect(context, 0, 0, scaledWidth - 4, scaledHeight - 8, 28, 0xD4B09A67);
            ShapeRenderer.roundedVerticalGradient(context, 3, 3, scaledWidth - 10, scaledHeight - 14, 25, 0xF0202036, 0xF00D1324);
            ShapeRenderer.roundedOutline(context, 10, 10, scaledWidth - 24, scaledHeight - 28, 18, 2, 0x695E5364);
        } finally {
            context.method_51448().method_22909();
        }

        GameplayNotice notice = entry.notice();
        // Header positions come from the same measure used for wrapping, so the icon and title
        // stay centered together.
        GameplayNoticeCardLayout.Header header = cardLayout.header(GameplayToast::measureUniform);
        int iconX = header.iconX();
        int iconY = header.iconY();
        ShapeRenderer.roundedRect(context, iconX, iconY, 24, 24, 12, 0xFFAA8A4F);
        ShapeRenderer.roundedRect(context, iconX + 1, iconY + 1, 22, 22, 11, 0xFF14172B);
        class_2960 icon = new class_2960("renrenix_rp", "textures/gui/skills/generated/" + notice.kind().icon() + ".png");
        client.method_1531().method_4619(icon).method_4527(true, false);
        context.method_25293(icon, iconX + 2, iconY + 2, 20, 20, 0.0f, 0.0f, 256, 256, 256, 256);

        for (int titleIndex = 0; titleIndex < cardLayout.titleLines().size(); titleIndex++) {
            drawCentered(context, cardLayout.titleLines().get(titleIndex), header.titleX(), header.titleY() + titleIndex * cardLayout.lineHeight(), header.titleWidth(), 0xFFEACF8A, cardLayout.textScale());
        }
        // The repeat badge appears only from the second occurrence onward.
        if (entry.count() > 1) {
            ShapeRenderer.roundedRect(context, cardWidth - 35, 8, 28, 17, 6, 0xF7101526);
            drawCentered(context, "×" + entry.count(), cardWidth - 35, 10f, 28, 0xFFEACF8A, 1.25f);
        }
        for (int bodyIndex = 0; bodyIndex < cardLayout.bodyLines().size(); bodyIndex++) {
            drawCentered(context, cardLayout.bodyLines().get(bodyIndex), 12f, cardLayout.bodyY() + bodyIndex * cardLayout.lineHeight(), cardWidth - 24, 0xFFF0ECE5, cardLayout.textScale());
        }
        // The progress bar is remaining over duration, clamped to 0..1, times the inner width. For
        // example, 2750 of 5500 ms on a 240-wide card gives round(0.5 × 216) = 108.
        int lifeWidth = (int)Math.round(Math.max(0.0, Math.min(1.0, remainingMs / (double)Math.max(1L, durationMs))) * (cardWidth - 24));
        if (lifeWidth > 0) context.method_25294(12, cardHeight - 6, 12 + lifeWidth, cardHeight - 5, 0x8AAB86CF);
    }

    private static void drawCentered(class_332 context, String text, float cardX, float topY, int cardWidth, int color, float textScale) {
        // Centers by subtracting the scaled text width from the box width. Text wider than the box
        // starts left of cardX.
        drawLine(context, text, cardX + (cardWidth - measureUniform(text) * textScale) / 2f, topY, color, textScale);
    }

    private static void drawLine(class_332 context, String text, float x, float y, int color, float scale) {
        class_310 client = class_310.method_1551();
        context.method_51452();
        context.method_51448().method_22903();
        try {
            context.method_51448().method_46416(x, y, 0f);
            context.method_51448().method_22905(scale, scale, 1f);
            // Text is drawn at the origin after the translation and scaling, so x and y are in the
            // caller's units while the glyphs grow by the given scale.
            client.field_1772.method_22942(bodyText(text).method_30937(), 0f, 0f, color, false,
                    context.method_51448().method_23760().method_23761(), UiTextSampling.smoothBuffers(context.method_51450()),
                    class_327.class_6415.field_33993, 0, 15728880);
            context.method_51452();
        } finally {
            context.method_51448().method_22909();
        }
    }

}
