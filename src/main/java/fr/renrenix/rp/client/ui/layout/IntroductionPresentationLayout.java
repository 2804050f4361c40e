/*
 * Picks a text pixel scale of 2 when both physical sides are at least 640, or 1 otherwise, and
 * lays out the opening scene on the resulting canvas. A header sits 8 from the top, with a
 * narrative card below it. An objective card is added when the canvas is at least 230 tall, and an
 * action card is pinned 8 above the bottom. A 3-high progress bar sits inside the header's lower
 * edge, and the layout counts as compact below 720x400. The instance methods convert canvas
 * rectangles and coordinates to GUI units or physical pixels. The group methods give the physical
 * bounds from the header down to the action card or to the last reading card.
 */
package fr.renrenix.rp.client.ui.layout;

import fr.renrenix.rp.client.screen.CinematicOverlayLayout;

/** Resolves the opening-scene overlay on a stable physical-pixel canvas. */
public record IntroductionPresentationLayout(
        int physicalWidth,
        int physicalHeight,
        double guiScale,
        int textPixelScale,
        int canvasWidth,
        int canvasHeight,
        CinematicOverlayLayout.Introduction geometry) {

    public static final int LINE_HEIGHT = 13;

    public static IntroductionPresentationLayout at(int physicalWidth, int physicalHeight, double guiScale) {
        int pw = Math.max(1, physicalWidth);
        int ph = Math.max(1, physicalHeight);
        double gui = Double.isFinite(guiScale) && guiScale > 0.0 ? guiScale : 1.0;
        int pixels = pw >= 640 && ph >= 640 ? 2 : 1;
        int width = Math.max(1, pw / pixels);
        int height = Math.max(1, ph / pixels);
        // The objective card needs its own 52-high slot plus a gap, so it is dropped on canvases
        // under 230 tall.
        boolean separateObjective = height >= 230;
        // Short canvases under 300 tall use 6-pixel gaps instead of 8.
        int gap = height < 300 ? 6 : 8;
        int headerHeight = 44;
        int actionHeight = 28;
        // A hidden objective contributes 0 height and one less gap to the narrative budget. At
        // canvas height 120, for example, the narrative gets 120 - 16 - 44 - 28 - 12 = 20, while
        // tall canvases hit the cap of 72.
        int objectiveHeight = separateObjective ? 52 : 0;
        // The narrative takes what is left after the header, action and, when shown,
        // the objective card, capped at 72.
        int narrativeHeight = Math.min(72, Math.max(1,
                height - 16 - headerHeight - actionHeight - objectiveHeight
                        - gap * (separateObjective ? 3 : 2)));
        int top = 8;
        int cardWidth = Math.min(360, Math.max(1, width - 16));
        CinematicOverlayLayout.Rect header = new CinematicOverlayLayout.Rect(
                (width - cardWidth) / 2, top, cardWidth, headerHeight);
        CinematicOverlayLayout.Rect narrative = new CinematicOverlayLayout.Rect(
                header.x(), header.bottom() + gap, cardWidth, narrativeHeight);
        int objectiveWidth = Math.min(300, Math.max(1, width - 16));
        // A hidden objective is a zero rectangle at the origin rather than null, so callers can
        // always read it.
        CinematicOverlayLayout.Rect objective = separateObjective
                ? new CinematicOverlayLayout.Rect((width - objectiveWidth) / 2,
                        narrative.bottom() + gap, objectiveWidth, 52)
                : new CinematicOverlayLayout.Rect(0, 0, 0, 0);
        int actionWidth = Math.min(208, Math.max(1, width - 16));
        // The action card is placed from the bottom edge, independent of the cards stacked from
        // the top.
        CinematicOverlayLayout.Rect action = new CinematicOverlayLayout.Rect(
                (width - actionWidth) / 2, height - 8 - actionHeight,
                actionWidth, actionHeight);
        // The bar is inset 16 on each side and its top is 7 above the header's bottom edge, so it
        // sits inside the header.
        CinematicOverlayLayout.Rect progress = new CinematicOverlayLayout.Rect(
                header.x() + 16, header.bottom() - 7,
                Math.max(1, header.width() - 32), 3);
        return new IntroductionPresentationLayout(pw, ph, gui, pixels, width, height,
                new CinematicOverlayLayout.Introduction(
                        header, narrative, objective, progress, action,
                        width < 720 || height < 400));
    }

    public float scale() {
        return (float) (textPixelScale / guiScale);
    }

    /**
     * Inverse of scale(); at scale 0.5 a GUI coordinate of 10 is 20 on the canvas.
     */
    public double toCanvas(double guiCoordinate) {
        return guiCoordinate / scale();
    }

    public CinematicOverlayLayout.Rect guiRect(CinematicOverlayLayout.Rect canvas) {
        // As in the boat layout, origins are floored and far edges ceiled, so the GUI rectangle
        // always covers the canvas rectangle.
        int x = (int) Math.floor(canvas.x() * scale());
        int y = (int) Math.floor(canvas.y() * scale());
        int right = (int) Math.ceil(canvas.right() * scale());
        int bottom = (int) Math.ceil(canvas.bottom() * scale());
        return new CinematicOverlayLayout.Rect(x, y, right - x, bottom - y);
    }

    public CinematicOverlayLayout.Rect physicalRect(CinematicOverlayLayout.Rect canvas) {
        return new CinematicOverlayLayout.Rect(
                canvas.x() * textPixelScale, canvas.y() * textPixelScale,
                canvas.width() * textPixelScale, canvas.height() * textPixelScale);
    }

    /**
     * The header width is enough for the group because the narrative, objective and action cards
     * are never wider than the header and are centered the same way.
     */
    public CinematicOverlayLayout.Rect physicalGroup() {
        CinematicOverlayLayout.Rect header = geometry.header();
        CinematicOverlayLayout.Rect action = geometry.action();
        return physicalRect(new CinematicOverlayLayout.Rect(header.x(), header.y(),
                header.width(), action.bottom() - header.y()));
    }

    /**
     * The group ends at the objective when it is shown, otherwise at the narrative; the action
     * card is left out.
     */
    public CinematicOverlayLayout.Rect physicalReadingGroup() {
        CinematicOverlayLayout.Rect header = geometry.header();
        CinematicOverlayLayout.Rect last =
                geometry.objective().visible() ? geometry.objective() : geometry.narrative();
        return physicalRect(new CinematicOverlayLayout.Rect(header.x(), header.y(),
                header.width(), last.bottom() - header.y()));
    }

    /**
     * Rounds a canvas coordinate to the nearest physical pixel; at scale 2, 7.3 becomes
     * round(14.6) / 2 = 7.5.
     */
    public float snapText(float canvasCoordinate) {
        return (float) Math.round(canvasCoordinate * textPixelScale) / textPixelScale;
    }
}
