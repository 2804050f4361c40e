package fr.renrenix.rp.client.ui.engine.layout;

/** Natural content size of a box; NaN, infinite and negative sizes become zero. */
public record IntrinsicSize(double width, double height) {
    public static final IntrinsicSize ZERO = new IntrinsicSize(0, 0);

    public IntrinsicSize {
        width = Double.isFinite(width) ? Math.max(0.0D, width) : 0.0D;
        height = Double.isFinite(height) ? Math.max(0.0D, height) : 0.0D;
    }
}
