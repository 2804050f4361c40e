/*
 * Rounds layout coordinates to whole pixels by snapping absolute edges rather than sizes, and
 * derives widths and heights from the snapped edges. Boxes that share an edge coordinate therefore
 * land on the same pixel. For example, x = 0.4 with width 1.2 snaps to the edges 0 and 2, and a
 * neighbour starting at 1.6 also starts at 2. Non-finite input is rejected, and results saturate
 * to the int range.
 */
package fr.renrenix.rp.client.ui.engine.layout;

/**
 * Quantification cohérente des bords vers des pixels entiers.
 */
public final class PixelSnapper {

    public record SnappedEdges(int left, int top, int right, int bottom) {

        public int width() {
            return boundedDifference(right, left);
        }

        public int height() {
            return boundedDifference(bottom, top);
        }

        /**
         * Long arithmetic avoids overflow, for example when `end` is `Integer.MAX_VALUE` and
         * `start` is `Integer.MIN_VALUE`, and the result is clamped to between 0 and
         * `Integer.MAX_VALUE`.
         */
        private static int boundedDifference(int end, int start) {
            long difference = Math.max(0L, (long) end - (long) start);
            return (int) Math.min(Integer.MAX_VALUE, difference);
        }
    }

    private PixelSnapper() {
    }

    public static int snap(double coordinate) {
        requireFinite(coordinate, "coordinate");
        // `Math.round` rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2.
        long rounded = Math.round(coordinate);
        if (rounded < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        if (rounded > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) rounded;
    }

    /**
     * Quantifie la boîte avec des bords absolus partagés : les bordures et contenus adjacents
     * ne peuvent donc pas se chevaucher ou laisser un trou après arrondi indépendant de largeurs.
     */
    public static SnappedEdges snapBox(double x, double y, double width, double height) {
        requireFinite(x, "x");
        requireFinite(y, "y");
        requireFinite(width, "width");
        requireFinite(height, "height");
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("width and height must be non-negative");
        }
        double right = x + width;
        double bottom = y + height;
        // The sum can overflow to infinity (for example, x = 1e308 with width 1e308), so the
        // derived edges are checked too.
        requireFinite(right, "right");
        requireFinite(bottom, "bottom");
        return snapEdges(x, y, right, bottom);
    }

    public static SnappedEdges snapEdges(double left, double top, double right, double bottom) {
        int snappedLeft = snap(left);
        int snappedTop = snap(top);
        int snappedRight = snap(right);
        int snappedBottom = snap(bottom);
        // An edge that snaps before its opposite edge is raised to meet it, collapsing the box to
        // zero size instead of giving it a negative one.
        return new SnappedEdges(
                snappedLeft,
                snappedTop,
                Math.max(snappedLeft, snappedRight),
                Math.max(snappedTop, snappedBottom));
    }

    private static void requireFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }
}
