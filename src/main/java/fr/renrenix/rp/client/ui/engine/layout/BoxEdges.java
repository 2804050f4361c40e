/*
 * Holds four edge lengths in CSS order (top, right, bottom, left). The constructor turns NaN or
 * infinite values into 0 but keeps negative ones, leaving it to BoxModel to clamp the edges that
 * must not be negative.
 */
package fr.renrenix.rp.client.ui.engine.layout;

/** Immutable box edges; non-finite values become zero. */
public record BoxEdges(double top, double right, double bottom, double left) {
    public static final BoxEdges ZERO = new BoxEdges(0, 0, 0, 0);

    public BoxEdges {
        top = finite(top);
        right = finite(right);
        bottom = finite(bottom);
        left = finite(left);
    }

    public double horizontal() {
        return left + right;
    }

    public double vertical() {
        return top + bottom;
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }
}
