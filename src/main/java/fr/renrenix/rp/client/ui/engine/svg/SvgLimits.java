/*
 * Caps on SVG input size and processing work, a coordinate bounds check, and a mutable Budget that
 * counts nodes, authored points, flattened segments and triangles over one piece of work and
 * throws BudgetExceededException as soon as a count passes its cap.
 */
package fr.renrenix.rp.client.ui.engine.svg;

public final class SvgLimits {
    public static final int MAX_NODES = 2_048;
    public static final int MAX_NESTING = 32;
    public static final int MAX_PATH_LENGTH = 65_536;
    public static final int MAX_PATH_COMMANDS = 4_096;
    public static final int MAX_AUTHORED_POINTS = 8_192;
    public static final int MAX_FLATTENED_SEGMENTS = 32_768;
    public static final int MAX_TRIANGLES = 65_536;
    public static final int MAX_TRANSFORMS = 32;
    public static final int MAX_CURVE_RECURSION = 10;
    public static final double MAX_COORDINATE = 1_000_000.0D;
    public static final double CURVE_TOLERANCE_PIXELS = 0.25D;

    private SvgLimits() {}

    /**
     * Returns the value unchanged so a caller can check and use it in one expression.
     */
    public static double finiteCoordinate(double value, String label) {
        if (!Double.isFinite(value) || Math.abs(value) > MAX_COORDINATE)
            throw new IllegalArgumentException(label + " must be finite and within SVG bounds");
        return value;
    }

    public static final class Budget {
        private int nodes;
        private int authoredPoints;
        private int flattenedSegments;
        private int triangles;

        /**
         * The counter rises before the check, so the 2048th node passes and the 2049th throws; the
         * failing call still leaves the count raised.
         */
        public void node() { require(++nodes <= MAX_NODES, "SVG node limit exceeded"); }
        /**
         * Negative counts are treated as zero, so they can never lower the running total.
         */
        public void authoredPoints(int count) { authoredPoints += Math.max(0, count); require(authoredPoints <= MAX_AUTHORED_POINTS, "SVG authored point limit exceeded"); }
        public void flattenedSegment() { require(++flattenedSegments <= MAX_FLATTENED_SEGMENTS, "SVG tessellation segment limit exceeded"); }
        public void triangles(int count) { triangles += Math.max(0, count); require(triangles <= MAX_TRIANGLES, "SVG triangle limit exceeded"); }
        public int nodes() { return nodes; }
        public int flattenedSegments() { return flattenedSegments; }
        public int triangles() { return triangles; }
        private static void require(boolean condition, String message) {
            if (!condition) throw new BudgetExceededException(message);
        }
    }

    /**
     * Extending IllegalArgumentException means a handler for malformed input also catches an
     * exhausted budget.
     */
    public static final class BudgetExceededException extends IllegalArgumentException {
        public BudgetExceededException(String message) { super(message); }
    }
}
