/*
 * Draws a small card in the top-left of the HUD announcing queued helpop tickets, while the client
 * is authorized and the view is not hidden. show() filters tickets into a shared static queue.
 * advance() runs on every client tick end and again from every HUD render to pull the ticket to
 * display. Each card is laid out by layoutFor() in a scaled canvas and drawn with a backdrop, the
 * requester's head or a fleur-de-lys, a name line, up to two wrapped message lines and an F4 hint
 * line. All drawing is bracketed by matrix push/pop pairs so the scaling never leaks into other
 * HUD layers.
 */
package fr.renrenix.rp.client;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.client.font.AdaptiveTextPolicy;
import fr.renrenix.rp.client.font.CompactNativeText;
import fr.renrenix.rp.client.notifications.CompactNoticeLayout;
import fr.renrenix.rp.client.ui.RenrenixUi;
import fr.renrenix.rp.client.ui.components.EngravedInventoryText;
import fr.renrenix.rp.client.ui.engine.render.ShapeRenderer;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.minecraft.class_640;

/** Small HUD card announcing new helpop tickets. */
public final class HelpopTicketNotificationHud {
    static final long DISPLAY_DURATION_MS = 6_000L;
    private static final int TEXT = 0xFFF4F0E8;
    public static final int CARD_HEIGHT = 68;

    private static final HelpopNotificationQueue queue = new HelpopNotificationQueue();
    /**
     * Guards register() so repeated calls do not attach the render and tick callbacks twice.
     */
    private static boolean registered;

    private HelpopTicketNotificationHud() {
    }

    public static void register() {
        if (registered) return;
        registered = true;
        HudRenderCallback.EVENT.register((context, tickCounter) -> render(context));
        ClientTickEvents.END_CLIENT_TICK.register(HelpopTicketNotificationHud::advance);
    }

    public static void show(HelpopClientState.TicketView ticket) {
        // Null or inactive tickets, and any ticket arriving while the client is unauthorized, are
        // dropped before they reach the queue.
        if (ticket == null || !ticket.active() || !HelpopClientState.authorized()) return;
        queue.offer(ticket);
    }

    public static void clear() {
        queue.clear();
    }

    public static boolean isShowing() {
        class_310 client = class_310.method_1551();
        return queue.hasEntries() && HelpopClientState.authorized()
                && !hidden(client);
    }

    /**
     * True when either of the first two client fields is null, when the third is non-null, when
     * the option flag is set, or while the boat cinematic runs; render() and isShowing() both skip
     * the card in those cases.
     */
    private static boolean hidden(class_310 client) {
        return client.field_1724 == null || client.field_1687 == null
                || client.field_1755 != null
                || client.field_1690.field_1842
                || BoatCinematicState.active();
    }

    /**
     * Losing authorization empties the queue at once. Otherwise the queue gets the current time,
     * the hidden flag and a predicate that keeps a ticket only while a ticket with the same id is
     * still active in HelpopClientState; the ticket it returns is what render() draws.
     */
    private static HelpopClientState.TicketView advance(class_310 client) {
        if (!HelpopClientState.authorized()) {
            clear();
            return null;
        }
        return queue.tick(class_156.method_658(), hidden(client),
                ticket -> HelpopClientState.tickets().stream()
                        .anyMatch(candidate -> candidate.id() == ticket.id() && candidate.active()));
    }

    private static void render(class_332 context) {
        class_310 client = class_310.method_1551();
        // The queue is advanced from render() as well as from the tick callback, so the drawn
        // ticket reflects the latest state.
        HelpopClientState.TicketView ticket = advance(client);
        if (ticket == null || hidden(client)) return;
        drawCard(context, client, ticket);
    }

    private static void drawCard(class_332 context, class_310 client, HelpopClientState.TicketView ticket) {
        drawCard(context, client, ticket, queue.pendingCount());
    }

    private static void drawCard(class_332 context, class_310 client, HelpopClientState.TicketView ticket, int pendingCount) {
        CardLayout layout = layoutFor(context.method_51421(), context.method_51443(),
                client.method_22683().method_4495());
        double physicalScale = layout.renderScale() * client.method_22683().method_4495();

        context.method_51448().method_22903();
        try {
            context.method_51448().method_46416(layout.bounds().x(), layout.bounds().y(), 0F);
            context.method_51448().method_22905(layout.renderScale(), layout.renderScale(), 1F);
            int width = layout.canvasWidth(), height = layout.canvasHeight();
            context.method_51448().method_22903();
            // The backdrop is drawn at four times the canvas resolution and scaled by 0.25, giving
            // rounded corners finer steps. For a 200-unit canvas width the outer rect spans 796
            // units, which renders as 199.
            context.method_51448().method_22905(0.25F, 0.25F, 1F);
            try {
                ShapeRenderer.roundedRect(context, 4, 6, width * 4 - 8, height * 4 - 8, 28, 0x50000000);
                ShapeRenderer.roundedRect(context, 0, 0, width * 4 - 4, height * 4 - 8, 28, 0xD4B09A67);
                ShapeRenderer.roundedVerticalGradient(context, 3, 3, width * 4 - 10, height * 4 - 14, 25,
                        0xF0161B30, 0xF0090E1C);
                ShapeRenderer.roundedOutline(context, 10, 10, width * 4 - 24, height * 4 - 28, 18, 2, 0x695E5364);
            } finally {
                context.method_51448().method_22909();
            }

            drawRequesterMedallion(context, client, ticket.requesterName(), layout.medallionX(),
                    layout.medallionY(), layout.medallionSize());
            EngravedInventoryText.draw(context, "Nouveau ticket", 12, 4, width - 24, 12, 0xFFE9D093);

            // Wraps to at most two lines, measuring each candidate at 10/9 of its native width
            // because the lines are drawn at scale 1.1111112.
            List<String> lines = AdaptiveTextPolicy.wrap(safe(ticket.message(),
                    class_2561.method_43471("screen.renrenix_rp.helpop.notification.empty_message").getString()),
                    layout.textWidth(), 2,
                    value -> Math.round(client.field_1772.method_27525(bodyText(value, layout, client.method_22683().method_4495())) * 10F / 9F));
            // Centers the name plus message block on the medallion's y. With two lines, 35 - (12 +
            // 20) / 2 = 19, so the name sits at 19 and the lines at 31 and 41.
            float top = layout.medallionY() - (12 + lines.size() * 10) / 2f;
            drawCrispLine(context, client, safe(ticket.requesterName(), "Joueur inconnu"), layout.textX(), top,
                    layout.textWidth(), TEXT, 1.1111112F, physicalScale);
            for (int i = 0; i < lines.size(); i++) {
                drawCrispLine(context, client, lines.get(i), layout.textX(), top + 12F + i * 10F,
                        layout.textWidth(), 0xFFE1DCD2, 1.1111112F, physicalScale);
            }
            // The hint is fixed at canvas y 55 inside the 68-high card and counts the tickets
            // still waiting behind the shown one.
            String hint = pendingCount > 0
                    ? "F4 · Tickets · +" + pendingCount + " en attente"
                    : "F4 · Ouvrir les tickets";
            drawCrispLine(context, client, hint, layout.textX(), 55F, layout.textWidth(),
                    0xFFE3CE9D, 1F, physicalScale);
        } finally {
            context.method_51448().method_22909();
        }
    }

    public static class_2561 bodyText(String value, CardLayout layout, double guiScale) {
        // Matches the 10/9 factor used when drawing body lines, so wrapping in drawCard measures
        // the same text size that drawCrispLine renders.
        return nativeText(value, layout.renderScale() * guiScale * 10D / 9D);
    }

    private static class_2561 nativeText(String value, double physicalTextScale) {
        return CompactNativeText.adapt(RpText.readable(value), physicalTextScale);
    }

    private static void drawCrispLine(class_332 context, class_310 client, String value, float x, float y,
                                      int width, int color, float scale, double physicalScale) {
        // Fits the string to width / scale unscaled units, so that after scaling it still fits the
        // given width. The fitted text is then centered by offsetting x by half the leftover
        // width.
        String fitted = AdaptiveTextPolicy.ellipsize(value, (int) (width / scale),
                line -> client.field_1772.method_27525(nativeText(line, physicalScale * scale)));
        class_2561 styled = nativeText(fitted, physicalScale * scale);
        float textWidth = client.field_1772.method_27525(styled) * scale;
        class_5481 text = styled.method_30937();
        context.method_51452();
        context.method_51448().method_22903();
        try {
            context.method_51448().method_46416(x + (width - textWidth) / 2F, y, 0F);
            context.method_51448().method_22905(scale, scale, 1F);
            client.field_1772.method_22942(text, 0F, 0F, color, false,
                    context.method_51448().method_23760().method_23761(), context.method_51450(),
                    class_327.class_6415.field_33993, 0, 0xF000F0);
            context.method_51452();
        } finally {
            context.method_51448().method_22909();
        }
    }

    private static void drawRequesterMedallion(class_332 context, class_310 client, String requesterName, int centerX, int centerY, int size) {
        RenrenixUi.medallion(context, centerX, centerY, size, RenrenixUi.GOLD, true);
        class_2960 skin = resolveCachedSkin(client, requesterName);
        if (skin == null) {
            // Fall back to the fleur-de-lys when no skin is cached for the requester.
            RenrenixUi.fleurDeLys(context, centerX, centerY, Math.max(14, size - 15));
        } else {
            // Smaller medallions get a slightly larger head relative to their size, with a floor
            // of 14. For the layout's size of 26, 26 - 13 = 13 is raised to 14; for size 44 the
            // head would be 29.
            int headSize = Math.max(14, size - (size >= 40 ? 15 : 13));
            int left = centerX - headSize / 2, top = centerY - headSize / 2;
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // 8/8 captures the face, 40/8 captures the overlay.
            context.method_25293(skin, left, top, headSize, headSize, 8F, 8F, 8, 8, 64, 64);
            // The second 8x8 region is drawn over the first with blending enabled, so its
            // transparent pixels let the face show through.
            context.method_25293(skin, left, top, headSize, headSize, 40F, 8F, 8, 8, 64, 64);
            RenderSystem.disableBlend();
        }
        RenrenixUi.medallionFrame(context, centerX, centerY, size, true);
    }

    /**
     * Finds the requester by a trimmed, case-insensitive name match over the client's player list
     * entries and returns the first match's texture. It returns null for a null client or list, a
     * null or blank name, or no match, and the caller then shows the fallback emblem.
     */
    private static class_2960 resolveCachedSkin(class_310 client, String requesterName) {
        if (client == null || client.method_1562() == null || requesterName == null) return null;
        String expected = requesterName.trim();
        if (expected.isEmpty()) return null;
        for (class_640 entry : client.method_1562().method_2880()) {
            if (entry.method_2966().getName().equalsIgnoreCase(expected)) return entry.method_2968();
        }
        return null;
    }

    static CardLayout layoutFor(int viewportWidth, int viewportHeight) {
        return layoutFor(viewportWidth, viewportHeight, 1D);
    }

    public static CardLayout layoutFor(int viewportWidth, int viewportHeight, double guiScale) {
        CompactNoticeLayout compact = CompactNoticeLayout.forViewport(
                viewportWidth, viewportHeight, guiScale, CARD_HEIGHT);
        // The margin scales with the card. For renderScale 0.5 it is ceil(3) = 3, and it never
        // drops below 1.
        int margin = Math.max(1, (int) Math.ceil(6F * compact.renderScale()));
        // Uses the margin only if the card still fits. For a 400-wide viewport and a 180-wide card
        // x = 3; if the card is wider than the viewport, x falls back to 0.
        int x = Math.min(margin, Math.max(0, viewportWidth - compact.guiWidth()));
        int y = Math.min(margin, Math.max(0, viewportHeight - compact.guiHeight()));
        return new CardLayout(
                new Rect(x, y, compact.guiWidth(), compact.guiHeight()),
                compact.canvasWidth(), compact.canvasHeight(), compact.renderScale(),
                22, 35, 26, 44, compact.textWidth(), true);
    }

    private static String safe(String value, String fallback) {
        // Null or whitespace-only values become the fallback; anything else is returned trimmed.
        String clean = value == null ? "" : value.trim();
        return clean.isEmpty() ? fallback : clean;
    }

    /**
     * Bounds are in GUI pixels. The canvas size, medallion and text fields are in unscaled card
     * units that get multiplied by renderScale when drawn.
     */
    public record CardLayout(Rect bounds, int canvasWidth, int canvasHeight, float renderScale,
                             int medallionX, int medallionY, int medallionSize, int textX,
                             int textWidth, boolean compact) {}

    public record Rect(int x, int y, int width, int height) {
        public int right() { return x + width; }
        public int bottom() { return y + height; }
        /**
         * True only when the whole rectangle lies within the viewport, with the right and bottom
         * edges allowed to touch its far edges.
         */
        public boolean inside(int viewportWidth, int viewportHeight) {
            return x >= 0 && y >= 0 && right() <= viewportWidth && bottom() <= viewportHeight;
        }
    }
}
