/*
 * Computes screen rectangles for the boat header and the introduction overlays from the viewport
 * size alone, returning immutable records. Viewport sizes are floored at 1 and Rect's constructor
 * floors width and height at zero, so a zero or negative viewport still yields non-negative sizes.
 * The records derive their inner boxes (icon, title, route, objective content) on demand from the
 * stored rectangles, so callers pass only the viewport and line counts.
 */
package fr.renrenix.rp.client.screen;

/**
 * Pure layout geometry for the boat and introduction overlays. No Minecraft
 * types are used.
 */
public final class CinematicOverlayLayout {
    private CinematicOverlayLayout() {}

    /**
     * With one route line the header is 48 + 13 = 61 pixels tall.
     */
    public static Boat boat(int viewportWidth, int viewportHeight) {
        return boat(viewportWidth, viewportHeight, 1);
    }

    /**
     * Computes a header anchored above the bottom margin whose height grows
     * with the number of wrapped route lines.
     */
    public static Boat boat(int viewportWidth, int viewportHeight, int routeLines) {
        // For 800 by 600 with two route lines: width min(784, 300) = 300, height 48 + 26 = 74, so
        // x = 250 and y = 600 - 8 - 74 = 518. The progress bar is at (270, 581) and 260 wide.
        int width = Math.max(1, viewportWidth);
        int height = Math.max(1, viewportHeight);
        int margin = 8;
        int headerWidth = Math.min(Math.max(1, width - margin * 2), 300);
        int resolvedRouteLines = Math.max(1, routeLines);
        int headerHeight = 48 + resolvedRouteLines * 13;
        Rect header = new Rect((width - headerWidth) / 2,
                height - margin - headerHeight, headerWidth, headerHeight);
        Rect progress = new Rect(header.x() + 20, header.bottom() - 11,
                Math.max(1, header.width() - 40), 3);
        // The compact flag is set below 640 pixels wide or 360 tall.
        return new Boat(header, progress, width < 640 || height < 360);
    }

    /**
     * Stacks the header, the narrative and, when the viewport is tall enough,
     * the objective above a bottom action button.
     */
    public static Introduction introduction(int viewportWidth, int viewportHeight) {
        // For 800 by 600: not compact, margin 600 / 28 = 21 clamped to 18, gap 10. The header is
        // 380 wide at (210, 18), bottom 62; the action is at y 550. The space left is 550 - 8 - 72
        // - 62 = 408, so the narrative is capped at 72 (y 72 to 144) and the objective starts at
        // 154.
        int width = Math.max(1, viewportWidth);
        int height = Math.max(1, viewportHeight);
        boolean compact = width < 720 || height < 400;
        boolean smallest = height < 300;
        int margin = clamp(Math.min(width, height) / 28, 8, 18);
        int gap = smallest ? 6 : compact ? 8 : 10;

        int headerWidth = Math.min(Math.max(1, width - margin * 2), 380);
        Rect header = new Rect((width - headerWidth) / 2, margin, headerWidth, 44);
        Rect progress = new Rect(header.x() + 16, header.bottom() - 7,
                Math.max(1, header.width() - 32), 3);
        int actionWidth = Math.min(240, Math.max(1, width - margin * 2));
        Rect action = new Rect((width - actionWidth) / 2, height - margin - 32,
                actionWidth, 32);

        int narrativeWidth = Math.min(Math.max(1, width - margin * 2), 380);
        int objectiveWidth = Math.min(Math.max(1, width - margin * 2), 300);
        int objectiveHeight = 52;
        // Below 230 pixels tall the objective becomes an empty rectangle at the origin and takes
        // no vertical space.
        boolean separateObjective = height >= 230;
        int available = action.y() - 8 - (header.bottom() + gap)
                - (separateObjective ? gap + objectiveHeight : 0);
        // The narrative height is capped at 72 and kept at least 1, even when the space left is
        // zero or negative.
        int narrativeHeight = Math.min(72, Math.max(1, available));
        Rect narrative = new Rect((width - narrativeWidth) / 2, header.bottom() + gap,
                narrativeWidth, narrativeHeight);
        Rect objective = separateObjective
                ? new Rect((width - objectiveWidth) / 2, narrative.bottom() + gap,
                objectiveWidth, objectiveHeight)
                : Rect.hidden();
        return new Introduction(header, narrative, objective, progress, action, compact);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Boat(Rect header, Rect progress, boolean compact) {
        public Rect icon() {
            return new Rect(header.x() + 10, header.y() + 5, 24, 24);
        }

        public Rect title() {
            return new Rect(header.x() + 38, header.y() + 10,
                    Math.max(1, header.width() - 76), 13);
        }

        /**
         * The route height is header height - 48, which equals routeLines * 13 from the boat
         * method.
         */
        public Rect route() {
            return new Rect(header.x() + 12, header.y() + 33,
                    Math.max(1, header.width() - 24), header.height() - 48);
        }
    }

    public record Introduction(Rect header, Rect narrative, Rect objective,
                                Rect progress, Rect action, boolean compact) {
        public Rect headerTitle() {
            return new Rect(header.x() + 44, header.y() + 5,
                    Math.max(1, header.width() - 88), 17);
        }

        public Rect headerSubtitle() {
            Rect title = headerTitle();
            return new Rect(title.x(), title.bottom(), title.width(), 15);
        }

        /**
         * Line count is clamped to 1 or 2 and the block is centred vertically: with a height of 52
         * and two lines, the block is 47 and top = y + 2, while the 24 pixel medallion sits at y +
         * 14.
         */
        public ObjectiveContent objectiveContent(int descriptionLines) {
            int lineCount = clamp(descriptionLines, 1, 2);
            int blockHeight = 17 + lineCount * 15;
            int top = objective.y() + (objective.height() - blockHeight) / 2;
            int inset = 36;
            int textWidth = Math.max(1, objective.width() - inset * 2);
            Rect medallion = new Rect(objective.x() + 8,
                    objective.y() + (objective.height() - 24) / 2, 24, 24);
            Rect title = new Rect(objective.x() + inset, top, textWidth, 15);
            Rect description = new Rect(title.x(), title.bottom() + 2,
                    textWidth, lineCount * 15);
            return new ObjectiveContent(medallion, title, description);
        }
    }

    public record ObjectiveContent(Rect medallion, Rect title, Rect description) {}

    public record Rect(int x, int y, int width, int height) {
        /**
         * Negative width or height becomes 0, so right() and bottom() never fall before x and y.
         */
        public Rect {
            width = Math.max(0, width);
            height = Math.max(0, height);
        }

        static Rect hidden() {
            return new Rect(0, 0, 0, 0);
        }

        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }

        public boolean visible() {
            return width > 0 && height > 0;
        }

        public boolean inside(int viewportWidth, int viewportHeight) {
            return x >= 0 && y >= 0 && right() <= viewportWidth && bottom() <= viewportHeight;
        }

        /**
         * The strict comparisons mean rectangles that only share an edge do not overlap, and an
         * empty or null rectangle never overlaps.
         */
        public boolean overlaps(Rect other) {
            return visible() && other != null && other.visible()
                    && x < other.right() && right() > other.x
                    && y < other.bottom() && bottom() > other.y;
        }
    }
}
