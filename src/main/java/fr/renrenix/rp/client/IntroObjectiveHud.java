/*
 * Shows one objective card at a time on the HUD, with a title, a wrapped description, a coloured
 * medallion and, when the target is in the player's current world, a distance and a direction
 * arrow. The show overloads replace the single active objective and reset the shared static state
 * that render reads every frame. render either ends the objective when the player comes close
 * enough, or lays the card out in two passes, pages the text and draws it. clear empties that
 * state, so nothing is drawn until the next show call.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.client.font.RenrenixTextRenderer;
import fr.renrenix.rp.client.font.CompactNativeText;
import fr.renrenix.rp.client.notifications.GameplayNotifications;
import fr.renrenix.rp.client.ui.RenrenixUi;
import fr.renrenix.rp.client.ui.engine.render.ShapeRenderer;

import java.util.ArrayList;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1109;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;

public final class IntroObjectiveHud {
    /**
     * Lifetime of an objective that is not server-authoritative: 180,000 ms, which is three
     * minutes after show.
     */
    private static final long DISPLAY_DURATION_MS = 180_000L;
    /**
     * Panel colours are packed ARGB ints written as signed decimals.
     */
    private static final int PANEL_SHADOW = -1895825408;
    private static final int PANEL_BORDER = -1849229;
    private static final int PANEL_TOP = -182838217;
    private static final int PANEL_BOTTOM = -184022761;
    private static final int INNER_LINE = -1268893064;
    private static final int TEXT = -724760;
    /**
     * The one objective being shown; it is null after clear or before the first show.
     */
    private static ObjectiveDisplay activeObjective;
    /**
     * Wall-clock millisecond deadline compared with the current time in render; 0 after clear, so
     * the check hides the card.
     */
    private static long visibleUntil;
    private static boolean completionSoundPlayed;
    /**
     * Smoothed arrow angle carried between frames; NaN means the next frame snaps straight to the
     * target angle instead of easing toward it.
     */
    private static float displayedDirection = Float.NaN;
    /**
     * Start time of the text paging animation; it is reset on every show but not by clear.
     */
    private static long shownAt;

    private IntroObjectiveHud() {}

    public static void register() {
        // The tick-delta argument is ignored because all animation here is based on wall-clock
        // time.
        HudRenderCallback.EVENT.register((context, tickDelta) -> render(context));
    }

    public static void show(IntroCinematicState.Point point) {
        show("Premier objectif", "Rejoindre la Guilde d'Renrenix", point);
    }

    public static void show(String title, String description, IntroCinematicState.Point point) {
        show(title, description, point, "jaune", "proximite", 8.0D);
    }

    public static void show(String title, String description, IntroCinematicState.Point point, String color, String completionMode, double completionRadius) {
        show(title, description, point, color, completionMode, completionRadius, false);
    }

    /**
     * Persistent objectives never time out and never end by proximity; only another show or clear
     * removes them.
     */
    public static void showPersistent(String title, String description, IntroCinematicState.Point point, String color, String completionMode, double completionRadius) {
        show(title, description, point, color, completionMode, completionRadius, true);
    }

    private static void show(
        String title,
        String description,
        IntroCinematicState.Point point,
        String color,
        String completionMode,
        double completionRadius,
        boolean serverAuthoritative
    ) {
        // Blank or null texts fall back to defaults. Any completion mode other than "proximite"
        // (case-insensitive) turns off proximity completion. A finite radius is clamped to 1–64
        // (e.g. 200 becomes 64) and a non-finite one becomes 8.
        activeObjective = new ObjectiveDisplay(
            safe(title, "Objectif RP"),
            safe(description, "Rejoindre le lieu indiqué"),
            point,
            colorArgb(color),
            "proximite".equalsIgnoreCase(safe(completionMode, "proximite")),
            Double.isFinite(completionRadius) ? net.minecraft.class_3532.method_15350(completionRadius, 1.0D, 64.0D) : 8.0D,
            serverAuthoritative
        );
        // Long.MAX_VALUE makes the timeout check in render never pass for server-authoritative
        // objectives.
        visibleUntil = serverAuthoritative ? Long.MAX_VALUE : net.minecraft.class_156.method_658() + DISPLAY_DURATION_MS;
        completionSoundPlayed = false;
        displayedDirection = Float.NaN;
        shownAt = net.minecraft.class_156.method_658();
    }

    public static void clear() {
        activeObjective = null;
        visibleUntil = 0L;
        completionSoundPlayed = false;
        displayedDirection = Float.NaN;
    }

    private static void render(class_332 context) {
        class_310 client = class_310.method_1551();
        ObjectiveDisplay objective = activeObjective;
        // Nothing is drawn while no player or world is loaded, while a screen is open, while the
        // flag read from the options object is set, during the boat cinematic or a gameplay
        // notification, or once the objective has expired. An expired objective stays stored until
        // the next show or clear.
        if (
            client.field_1724 == null
                || client.field_1687 == null
                || client.field_1755 != null
                || client.field_1690.field_1842
                || BoatCinematicState.active()
                || GameplayNotifications.isShowing()
                || objective == null
                || net.minecraft.class_156.method_658() > visibleUntil
        ) {
            return;
        }

        // A distance of -1 means no destination is usable in this world, which drops the distance
        // column from the layout and skips the arrow.
        int distance = -1;
        IntroCinematicState.Point point = objective.point();
        boolean hasDestination = hasDestination(point);
        boolean destinationInCurrentWorld = hasDestination
            && sameWorld(point.world(), client.field_1687.method_27983().method_29177().toString());

        if (destinationInCurrentWorld) {
            // The distance is exact and 3D; the floored value is only displayed, while completion
            // compares the unrounded value with the radius.
            double exactDistance = client.field_1724.method_19538().method_1022(point.position());
            distance = net.minecraft.class_3532.method_15357(exactDistance);
            // Example: radius 8 and the player 7.9 blocks away, so the sound plays, the objective
            // is cleared and this frame draws nothing.
            if (!objective.serverAuthoritative()
                && objective.proximityCompletion()
                && exactDistance <= objective.completionRadius()) {
                playCompletionSound(client);
                clear();
                return;
            }
        }

        // First layout pass, used only to get the text width for wrapping; the height is not known
        // until the lines are counted.
        ObjectiveOverlayLayout.Card layout = ObjectiveOverlayLayout.card(
            context.method_51421(),
            context.method_51443(),
            distance >= 0
        );
        ArrayList<ObjectiveLine> lines = new ArrayList<>();
        double physicalScale = client.method_22683().method_4495();
        for (net.minecraft.class_5481 line : client.field_1772.method_1728(
            CompactNativeText.literal(objective.title(), physicalScale),
            layout.textWidth()
        )) {
            lines.add(new ObjectiveLine(line, true));
        }
        for (net.minecraft.class_5481 line : client.field_1772.method_1728(
            CompactNativeText.literal(objective.description(), physicalScale),
            layout.textWidth()
        )) {
            lines.add(new ObjectiveLine(line, false));
        }
        // Paging picks which wrapped lines to show from the line count and the time since show.
        ObjectiveTextPages.Page page = ObjectiveTextPages.page(lines.size(), net.minecraft.class_156.method_658() - shownAt);
        int lineHeight = client.field_1772.field_2000 + 2;
        // Second pass with the real content height, at most four lines plus 12 px for the page
        // counter. Example: 6 lines with a 9 px font gives 4 × 11 + 12 = 56.
        layout = ObjectiveOverlayLayout.card(
            context.method_51421(),
            context.method_51443(),
            distance >= 0,
            Math.min(lines.size(), 4) * lineHeight + (page.count() > 1 ? 12 : 0)
        );
        ObjectiveOverlayLayout.Rect bounds = layout.bounds();

        // The corner radius is capped at half the height so the corners never overlap on a short
        // card.
        int radius = Math.min(bounds.height() / 2, layout.compact() ? 18 : 20);
        // The shadow is drawn first, offset by 3,4, so the border and gradient cover it except
        // along the lower-right edge.
        ShapeRenderer.roundedRect(context, bounds.x() + 3, bounds.y() + 4, bounds.width(), bounds.height(), radius, PANEL_SHADOW);
        ShapeRenderer.roundedRect(context, bounds.x(), bounds.y(), bounds.width(), bounds.height(), radius, PANEL_BORDER);
        ShapeRenderer.roundedVerticalGradient(
            context,
            bounds.x() + 1,
            bounds.y() + 1,
            Math.max(1, bounds.width() - 2),
            Math.max(1, bounds.height() - 2),
            radius - 1,
            PANEL_TOP,
            PANEL_BOTTOM
        );
        ShapeRenderer.roundedOutline(
            context,
            bounds.x() + 4,
            bounds.y() + 4,
            Math.max(1, bounds.width() - 8),
            Math.max(1, bounds.height() - 8),
            Math.max(1, radius - 4),
            1,
            INNER_LINE
        );
        // The top rail narrows as the radius grows but never goes below 24 px wide.
        int railWidth = Math.max(24, bounds.width() - radius * 5);
        ShapeRenderer.roundedRect(
            context,
            bounds.x() + (bounds.width() - railWidth) / 2,
            bounds.y() + 3,
            railWidth,
            1,
            1,
            1895821506
        );

        // Layer order matters: the medallion background comes first, then the marker icon, then
        // the frame on top of both.
        RenrenixUi.medallion(context, layout.medallionX(), layout.medallionY(), layout.medallionSize(), objective.accentColor(), true);
        ObjectiveIconRenderer.drawMarker(context, layout.medallionX(), layout.medallionY(), Math.max(15, layout.medallionSize() - 14));
        RenrenixUi.medallionFrame(context, layout.medallionX(), layout.medallionY(), layout.medallionSize(), true);

        // Only the current page's lines are drawn, placed from the top of the card by their
        // position within the page; title lines use the accent colour.
        for (int index = page.firstLine(); index < page.endLine(); index++) {
            ObjectiveLine line = lines.get(index);
            context.method_51430(
                client.field_1772,
                line.text(),
                layout.textX(),
                bounds.y() + 6 + (index - page.firstLine()) * lineHeight,
                line.title() ? objective.accentColor() : TEXT,
                false
            );
        }
        // The page counter is one-based, e.g. "2 / 3" on the second of three pages.
        if (page.count() > 1) {
            context.method_51439(
                client.field_1772,
                CompactNativeText.literal((page.index() + 1) + " / " + page.count(), physicalScale),
                layout.textX(),
                bounds.bottom() - 13,
                -5068343,
                false
            );
        }

        if (distance >= 0) {
            String distanceText = distance + " m";
            // The arrow sits 15 px left of the right inset and slightly above the middle of the
            // card, with the distance text right-aligned 9 px below it.
            int indicatorRight = bounds.right() - (layout.compact() ? 8 : 9);
            int arrowCenterX = indicatorRight - 15;
            int arrowCenterY = bounds.y() + bounds.height() / 2 - 7;
            int arrowSize = 14;
            drawAnimatedDirectionArrow(context, client, point, arrowCenterX, arrowCenterY, arrowSize);
            RenrenixTextRenderer.drawRightInBox(
                context,
                client.field_1772,
                distanceText,
                indicatorRight,
                arrowCenterY + 9,
                32,
                12,
                objective.accentColor(),
                true,
                RenrenixTextRenderer.Size.CAPTION
            );
        }
    }

    /**
     * A destination counts only if it is enabled and all three coordinates are finite, so NaN or
     * infinite values never reach the distance maths.
     */
    static boolean hasDestination(IntroCinematicState.Point point) {
        return point != null
            && point.enabled()
            && point.position() != null
            && Double.isFinite(point.position().field_1352)
            && Double.isFinite(point.position().field_1351)
            && Double.isFinite(point.position().field_1350);
    }

    static boolean sameWorld(String objectiveWorld, String currentWorld) {
        return normalizeWorld(objectiveWorld).equals(normalizeWorld(currentWorld));
    }

    /**
     * Null or blank becomes "minecraft:overworld". A bare name gets the "minecraft:" prefix after
     * trimming and lowercasing, e.g. " The_End " becomes "minecraft:the_end". If parsing returns
     * null, the lowercased text is compared as is.
     */
    private static String normalizeWorld(String rawWorld) {
        String value = rawWorld == null ? "" : rawWorld.trim().toLowerCase(java.util.Locale.ROOT);
        if (value.isBlank()) {
            return "minecraft:overworld";
        }
        class_2960 parsed = class_2960.method_12829(value.contains(":") ? value : "minecraft:" + value);
        return parsed == null ? value : parsed.toString();
    }

    private static void drawAnimatedDirectionArrow(
        class_332 context,
        class_310 client,
        IntroCinematicState.Point point,
        int centerX,
        int centerY,
        int arrowSize
    ) {
        if (client.field_1724 == null || point == null) {
            return;
        }
        double dx = point.position().field_1352 - client.field_1724.method_23317();
        double dz = point.position().field_1350 - client.field_1724.method_23321();
        // atan2 of the horizontal offset gives the world angle of the target; subtracting 90 and
        // then the player's yaw gives the angle relative to where the player is looking.
        double targetYaw = Math.toDegrees(Math.atan2(dz, dx)) - 90.0D;
        float targetDirection = net.minecraft.class_3532.method_15393((float) targetYaw - client.field_1724.method_36454());
        if (Float.isNaN(displayedDirection)) {
            displayedDirection = targetDirection;
        } else {
            // Each frame the arrow moves 22% of the remaining normalised gap. Example: shown at 0
            // with a target of 100, it goes to 22, then about 39.2. Because it steps per frame,
            // the easing speed depends on frame rate.
            displayedDirection = net.minecraft.class_3532.method_15393(
                displayedDirection + net.minecraft.class_3532.method_15393(targetDirection - displayedDirection) * 0.22F
            );
        }
        ObjectiveIconRenderer.drawDirectionArrow(context, centerX, centerY, arrowSize, displayedDirection);
    }

    private static void playCompletionSound(class_310 client) {
        // The flag stops a repeat play until show or clear resets it.
        if (completionSoundPlayed) {
            return;
        }
        completionSoundPlayed = true;
        client.method_1483().method_4873(
            class_1109.method_4758(class_3417.field_14725.comp_349(), 1.25F)
        );
    }

    /**
     * Trims the value and returns the fallback for null, empty or whitespace-only input.
     */
    private static String safe(String value, String fallback) {
        String clean = value == null ? "" : value.trim();
        return clean.isBlank() ? fallback : clean;
    }

    private static int colorArgb(String rawColor) {
        // Colour names are matched case-insensitively; "blanc" reuses the text colour and any
        // unknown name gets the default.
        return switch (safe(rawColor, "jaune").toLowerCase(java.util.Locale.ROOT)) {
            case "rouge" -> 0xFFFF5555;
            case "vert" -> 0xFF55FF55;
            case "bleu" -> 0xFF55FFFF;
            case "violet" -> 0xFFFF55FF;
            case "blanc" -> TEXT;
            default -> 0xFFFFAA00;
        };
    }

    /**
     * Values fixed when show runs: the accent is already converted to ARGB and the radius is
     * already clamped.
     */
    private record ObjectiveDisplay(
        String title,
        String description,
        IntroCinematicState.Point point,
        int accentColor,
        boolean proximityCompletion,
        double completionRadius,
        boolean serverAuthoritative
    ) {}

    /**
     * The title flag selects the accent colour instead of the text colour when the line is drawn.
     */
    private record ObjectiveLine(net.minecraft.class_5481 text, boolean title) {}
}
