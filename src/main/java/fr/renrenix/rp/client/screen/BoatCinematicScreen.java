/*
 * Shows a full-screen overlay while a boat crossing runs. Initialization measures the status line
 * so the layout can size the panel to it. Each tick closes the screen once BoatCinematicState
 * reports it inactive. Each frame draws a vignette, then a scaled panel with a medallion icon,
 * title, wrapped status text and progress bar, then a fade layer on top. The layout field is read
 * by render without a null check, so initialization must run before the first frame.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.BoatCinematicState;
import fr.renrenix.rp.client.ui.GuiLayoutAudit;
import fr.renrenix.rp.client.ui.engine.render.UiTextSampling;
import fr.renrenix.rp.client.ui.layout.BoatPresentationLayout;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4597;
import net.minecraft.class_5481;

/** Cinematic overlay displayed during a boat crossing. */
public final class BoatCinematicScreen extends class_437 {
    private final String statusLine;
    private BoatPresentationLayout presentation;

    public BoatCinematicScreen(String direction) {
        super(class_2561.method_43470("Traversée d'Renrenix"));
        // A null or blank direction falls back to a default message; any other value is trimmed.
        this.statusLine = direction == null || direction.isBlank()
                ? "Traversée en cours…"
                : direction.trim();
    }

    @Override
    protected void method_25426() {
        // With no client or no window, the screen's own width and height are used, with a scale of
        // 1.
        class_1041 window = field_22787 == null ? null : field_22787.method_22683();
        int screenWidth = window == null ? field_22789 : window.method_4489();
        int screenHeight = window == null ? field_22790 : window.method_4506();
        double windowScale = window == null ? 1.0D : window.method_4495();

        // The layout is built twice: first with one route line so the route width is known, then
        // again with the real wrapped line count. For example, a status that wraps to 3 lines
        // gives a second layout built with 3.
        presentation = BoatPresentationLayout.at(screenWidth, screenHeight, windowScale, 1);
        int measuredRouteLines = uniformLines(
                field_22793,
                statusLine,
                presentation.geometry().route().width(),
                "text-body")
                .size();
        presentation = BoatPresentationLayout.at(
                screenWidth,
                screenHeight,
                windowScale,
                measuredRouteLines);
    }

    @Override
    public void method_25393() {
        // The safety timeout is checked before the active test, so an expired cinematic closes on
        // the same tick.
        if (BoatCinematicState.safetyExpired()) {
            BoatCinematicState.stop();
        }
        if (!BoatCinematicState.active()) {
            // The cinematic has ended; close the screen.
            if (field_22787 != null) {
                field_22787.method_1507(null);
            }
            return;
        }
        super.method_25393();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        GuiLayoutAudit.record(
                getClass().getSimpleName(),
                presentation.physicalWidth(), presentation.physicalHeight(),
                presentation.canvasWidth(), presentation.canvasHeight(),
                presentation.textPixelScale());

        // The vignette is drawn in unscaled screen coordinates, before the panel scale is applied.
        CinematicOverlayStyle.drawVignette(context, field_22789, field_22790);

        context.method_51448().method_22903();
        try {
            // Only the panel is scaled; the paired call in finally restores the transform before
            // the fade layer is drawn.
            context.method_51448().method_22905(
                    presentation.scale(),
                    presentation.scale(),
                    1F);
            drawMainPanel(context, presentation.geometry(), BoatCinematicState.progress());
        } finally {
            context.method_51448().method_22909();
        }

        // Turns the fade alpha into a byte and shifts it into the top byte of a fill color whose
        // color channels are zero. For example, 0.5 rounds to 128, giving 0x80000000; a value of 0
        // skips the fill.
        int overlay = Math.round(BoatCinematicState.fadeAlpha() * 255F);
        if (overlay > 0) {
            context.method_25294(0, 0, field_22789, field_22790, overlay << 24);
        }
        super.method_25394(context, mouseX, mouseY, deltaTicks);
    }

    private void drawMainPanel(class_332 context, CinematicOverlayLayout.Boat geometry, float progress) {
        CinematicOverlayStyle.drawPanel(context, geometry.header());

        CinematicOverlayLayout.Rect icon = geometry.icon();
        // The center uses integer division, so an odd width rounds toward the left and top.
        int iconCenterX = icon.x() + icon.width() / 2;
        int iconCenterY = icon.y() + icon.height() / 2;
        // The frame is drawn after the icon, so it sits on top of the vector shape, while the base
        // sits below it.
        CinematicOverlayStyle.drawMedallionBase(context, iconCenterX, iconCenterY, icon.width());
        BoatCinematicIcon.draw(context, iconCenterX, iconCenterY);
        CinematicOverlayStyle.drawMedallionFrame(context, iconCenterX, iconCenterY, icon.width());

        drawUniformText(context, "LA TRAVERSÉE", geometry.title(), "text-title-md",
                CinematicOverlayStyle.GOLD);
        drawUniformText(context, statusLine, geometry.route(), "text-body",
                CinematicOverlayStyle.TEXT);
        CinematicOverlayStyle.drawProgress(context, geometry.progress(), progress);
    }

    public BoatPresentationLayout presentationLayout() {
        return presentation;
    }

    // Only the title role is rendered bold.
    private static List<class_5481> uniformLines(
            class_327 renderer,
            String value,
            int widthPixels,
            String role) {
        class_2561 text = RpText.readable(value).method_27694(style -> style.method_10982(
                role.equals("text-title-md")));
        // The width is clamped to at least 1, so wrapping never receives zero or a negative width.
        return renderer.method_1728(text, Math.max(1, widthPixels));
    }

    private void drawUniformText(
            class_332 context,
            String value,
            CinematicOverlayLayout.Rect area,
            String role,
            int color) {
        List<class_5481> lines = uniformLines(field_22793, value, area.width(), role);
        // The clip uses the area mapped through guiRect, not the layout rectangle itself.
        CinematicOverlayLayout.Rect physicalClip = presentation.guiRect(area);

        context.method_51452();
        context.method_44379(
                physicalClip.x(), physicalClip.y(),
                physicalClip.right(), physicalClip.bottom());

        class_4597.class_4598 source = context.method_51450();
        // Below a text pixel scale of 2, text is drawn through the smoothing buffers; at 2 or
        // more, the plain source is used.
        class_4597 buffers = presentation.textPixelScale() < 2
                ? UiTextSampling.smoothBuffers(source)
                : source;
        try {
            for (int index = 0; index < lines.size(); index++) {
                class_5481 line = lines.get(index);
                // Each line is centered in the area and then snapped. For example, an area at x
                // 100 that is 200 wide, with a 50-wide line, gives 100 + 75 = 175 before snapping;
                // successive lines sit 13 units apart.
                float x = presentation.snapText(area.x() + (area.width() - field_22793.method_30880(line)) / 2F);
                context.method_51448().method_22903();
                try {
                    context.method_51448().method_46416(x, area.y() + index * 13, 0F);
                    field_22793.method_22942(
                            line,
                            0F,
                            0F,
                            color,
                            false,
                            context.method_51448().method_23760().method_23761(),
                            buffers,
                            class_327.class_6415.field_33993,
                            0,
                            15_728_880);
                } finally {
                    context.method_51448().method_22909();
                }
            }
            context.method_51452();
        } finally {
            context.method_44380();
        }
    }

    @Override
    public void method_25419() {
        // Escape is ignored while the cinematic is active.
        if (BoatCinematicState.active()) {
            return;
        }
        if (field_22787 != null) {
            field_22787.method_1507(null);
        }
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
