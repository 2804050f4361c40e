/*
 * Provides the geometry helpers used by the screens: a uniform scale that fits a fixed-size design
 * into a viewport, a centred frame for that scale, and integer rectangles with edge, inset and
 * intersection tests. Frame.place maps a rectangle given in design coordinates to screen pixels.
 */
package fr.renrenix.rp.client.ui;

public final class RenrenixLayout {
    private RenrenixLayout() {}

    public static float fitScale(int viewportWidth, int viewportHeight, int designWidth,
                                 int designHeight, float widthFraction,
                                 float heightFraction, float maximumScale,
                                 float edgeMargin) {
        // Each axis is limited by both the margin and the fraction. For a 400×300 viewport with
        // fractions 0.9 and margin 10, width is min(380, 360) = 360 and height is min(280, 270) =
        // 270. For a 310×180 design the scale is then min(360/310, 270/180) = about 1.161, capped
        // by maximumScale.
        float safeWidth = Math.min(Math.max(1, viewportWidth - edgeMargin * 2), Math.max(1, viewportWidth * widthFraction));
        float safeHeight = Math.min(Math.max(1, viewportHeight - edgeMargin * 2), Math.max(1, viewportHeight * heightFraction));
        float scale = Math.min(Math.max(0.01F, maximumScale), Math.min(safeWidth / Math.max(1, designWidth), safeHeight / Math.max(1, designHeight)));
        // The result never drops below 0.1, even for tiny viewports or a maximumScale under 0.1.
        return Math.max(0.1F, scale);
    }

    public static Frame centered(int viewportWidth, int viewportHeight, int designWidth,
                                 int designHeight, float scale) {
        // Continuing the example, 310×180 at scale 1.161 becomes 360×209, centred at (20, 45).
        int scaledWidth = Math.max(1, Math.round(designWidth * scale));
        int scaledHeight = Math.max(1, Math.round(designHeight * scale));
        return new Frame((viewportWidth - scaledWidth) / 2,
                (viewportHeight - scaledHeight) / 2, scaledWidth, scaledHeight,
                designWidth, designHeight, scale);
    }

    public record Frame(int x, int y, int width, int height, int designWidth,
                        int designHeight, float scale) {
        public Rect bounds() {
            return new Rect(x, y, width, height);
        }

        public Rect place(Rect designRect) {
            // Offset and size are rounded separately and sizes are kept at least 1, so adjacent
            // placed rects can gain or lose a pixel between them.
            return new Rect(x + Math.round(designRect.x() * scale),
                    y + Math.round(designRect.y() * scale),
                    Math.max(1, Math.round(designRect.width() * scale)),
                    Math.max(1, Math.round(designRect.height() * scale)));
        }
    }

    public record Rect(int x, int y, int width, int height) {
        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }

        public Rect inset(int amount) {
            // Negative amounts count as 0, and the size never shrinks below 1, so a large inset
            // collapses the rect to a 1×1 box rather than inverting it.
            int clean = Math.max(0, amount);
            return new Rect(x + clean, y + clean,
                    Math.max(1, width - clean * 2), Math.max(1, height - clean * 2));
        }

        public boolean contains(Rect other) {
            // Edges are inclusive, so a rect contains itself. A null argument yields false.
            return other != null && other.x >= x && other.y >= y
                    && other.right() <= right() && other.bottom() <= bottom();
        }

        public boolean overlaps(Rect other) {
            // Edges are strict, so rects that only touch along a side do not overlap.
            return other != null && x < other.right() && right() > other.x
                    && y < other.bottom() && bottom() > other.y;
        }
    }
}
