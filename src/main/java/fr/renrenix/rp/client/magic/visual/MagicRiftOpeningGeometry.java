/*
 * Builds the rift's translucent tear surface as a strip of quads passed to a sink. sample rejects
 * unsupported or out-of-range frames, takes the opening strength from
 * MagicTemporalRiftField.stages, and picks a segment count from quality and budget. It then walks
 * along the rift building five-vertex rows with row and surfacePoint, and joins each pair of
 * consecutive rows into four quads. surfacePoint blends the two lips from
 * MagicTemporalRiftField.lip and adds a central bulge. orient stands fissure geometry upright and
 * is also called by the particle field, so surface and particles share one frame.
 */
package fr.renrenix.rp.client.magic.visual;

/** Translucent tear surface spanned between the two rift lips as rows of quads. */
public final class MagicRiftOpeningGeometry {
    public record Vertex(MagicParticleField.Point position, int color) {}
    public record Quad(Vertex a, Vertex b, Vertex c, Vertex d) {}
    @FunctionalInterface public interface Sink { void quad(Quad quad); }

    /**
     * Column positions across the tear, paired with OPACITY: the outermost columns sit on the lips
     * with zero opacity, so each side fades out over a thin 0.055-wide band.
     */
    private static final double[] ACROSS = {0.0, 0.055, 0.5, 0.945, 1.0};
    private static final double[] OPACITY = {0.0, 1.0, 1.0, 1.0, 0.0};

    private MagicRiftOpeningGeometry() {}

    public static boolean handles(MagicParticleField.Frame frame) {
        return "temporal_rift".equals(frame.shape()) || "reality_rift".equals(frame.shape())
                || "fissure".equals(frame.shape()) && "ether_faille".equals(frame.spellId());
    }

    /**
     * Returns the number of quads emitted, which is always four per segment. Example: quality 1
     * requests 64 segments, but a budget of 200 allows 200/8 = 25, giving 100 quads; output
     * therefore never exceeds half the budget.
     */
    public static int sample(MagicParticleField.Frame frame, int quality, int quadBudget, Sink sink) {
        if (!handles(frame) || quadBudget < 32
                || !Double.isFinite(frame.age()) || !Double.isFinite(frame.progress())
                || frame.progress() < 0.0 || frame.progress() >= 1.0) return 0;
        MagicTemporalRiftField.Stages stages = MagicTemporalRiftField.stages(frame.age(), frame.progress());
        double alpha = stages.opening();
        if (alpha < 0.002) return 0;
        // Quality is clamped to 0..2 first, so negative or large values pick 40 or 96.
        int requested = switch (Math.max(0, Math.min(2, quality))) {case 0 -> 40; case 1 -> 64; default -> 96;};
        int segments = Math.min(requested, quadBudget / 8);
        int emitted = 0;
        // Each row is reused as the previous row of the next segment, so every inner row is
        // computed once.
        Vertex[] previous = row(frame, 0.0, alpha);
        for (int segment = 1; segment <= segments; segment++) {
            double along = segment / (double) segments;
            Vertex[] current = row(frame, along, alpha);
            for (int across = 0; across < 4; across++) {
                // The vertex order walks around the cell's perimeter: two lip-side corners on the
                // earlier row, then back along the current row.
                sink.quad(new Quad(previous[across], previous[across + 1],
                        current[across + 1], current[across]));
                emitted++;
            }
            previous = current;
        }
        return emitted;
    }

    private static Vertex[] row(MagicParticleField.Frame frame, double along, double alpha) {
        Vertex[] vertices = new Vertex[ACROSS.length];
        for (int across = 0; across < vertices.length; across++) {
            vertices[across] = new Vertex(
                    surfacePoint(frame, along, ACROSS[across]),
                    (int) Math.round(255.0 * alpha * OPACITY[across]) << 24 | 0x010102);
        }
        return vertices;
    }

    /** Point on the tear surface; across goes 0 (left lip) to 1 (right lip). */
    public static MagicParticleField.Point surfacePoint(MagicParticleField.Frame frame, double along, double across) {
        boolean minor = "fissure".equals(frame.shape());
        // Same clamp as MagicTemporalRiftField.sample (0.15..2.6 for fissures, 0.15..24
        // otherwise), so the surface spans the lips the particles are drawn on.
        double radius = Math.max(0.15, Math.min(minor ? 2.6 : 24.0, frame.radius()));
        MagicTemporalRiftField.Stages stages = MagicTemporalRiftField.stages(
                frame.age(), frame.progress());
        // Uses the same yaw formula as the particle field, so the surface rotates together with
        // the lip strands.
        double yaw = 0.19 + 0.025 * Math.sin(frame.age() * 0.009);
        MagicParticleField.Point left = MagicTemporalRiftField.lip(
                along, -1, stages.opening(), stages.split(), frame.age(), radius, yaw);
        MagicParticleField.Point right = MagicTemporalRiftField.lip(
                along, 1, stages.opening(), stages.split(), frame.age(), radius, yaw);
        // Linear blend: across 0 gives the left lip point, 1 the right, 0.5 their midpoint.
        MagicParticleField.Point p = left.scale(1.0 - across).add(right.scale(across));
        // The bulge is zero on both lips and at both ends, and peaks at the centre with the core
        // stage. It lifts 0.60 for rifts and 0.11 for fissures.
        double chamber = Math.sin(Math.PI * across) * Math.sin(Math.PI * along) * stages.core();
        p = p.add(new MagicParticleField.Point(0.0, chamber * (minor ? 0.11 : 0.60), 0.0));
        return orient(p, minor);
    }

    /**
     * Non-fissure points are returned unchanged.
     */
    public static MagicParticleField.Point orient(MagicParticleField.Point local, boolean fissure) {
        if (!fissure) return local;
        // Stand the fissure upright: local Z becomes height (raised by 2.6), local Y becomes -Z.
        return new MagicParticleField.Point(local.x(), local.z() + 2.6, -local.y());
    }
}
