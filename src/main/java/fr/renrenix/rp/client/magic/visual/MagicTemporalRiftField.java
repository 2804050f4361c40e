/*
 * Generates billboard particles for the rift shapes from a frame's age, progress, radius and seed.
 * stages maps age and progress to seven 0..1 envelopes. sample spreads the requested count over
 * layers using the repeating LAYERS pattern. Each particle is placed according to its layer as a
 * lip strand, branch, intake spiral, core spiral or star, then its alpha is weighted by the
 * envelopes before it is sent to the sink. Positions come from lip and plane in a plane rotated by
 * yaw. Randomness comes from a seeded hash, so the same frame always yields the same particles.
 * MagicRiftOpeningGeometry calls stages, lip and orient too, so the tear surface stays aligned
 * with the strands.
 */
package fr.renrenix.rp.client.magic.visual;

/** Particle generator for the lips, branches, core and intake of the temporal rift. */
public final class MagicTemporalRiftField {
    /**
     * Seven envelopes, each in 0..1; closing holds the overall fade-out factor and serves as every
     * particle's base alpha.
     */
    public record Stages(double gathering, double split, double branches,
            double opening, double core, double intake, double closing) {}

    /** Age at which the intake starts. */
    public static final int INTAKE_START_TICKS = 60;
    /** Progress at which the rift starts closing. */
    public static final double CLOSE_START = 0.9;

    /**
     * Full turn in radians.
     */
    private static final double TAU = Math.PI * 2.0;
    private static final int[] LAYERS = {
            0, 1, 2, 0, 1, 3, 0, 1, 4, 0, 1, 6, 0, 1, 7
    }; // layers 0 and 1 take five of fifteen slots each, the others one.

    private MagicTemporalRiftField() {}

    /**
     * Each stage is a smoothstep ramp over a tick window. Example: at age 37, opening =
     * smooth((37-26)/22) = smooth(0.5) = 0.5. Gathering rises over ticks 0..5, then fades over
     * 12..24. Intake starts at tick 60, ramps over 8 ticks, fades as progress goes from 0.86 to
     * 0.90, and is forced to zero from 0.9. At progress 0.95 every stage is halved, because
     * finalClose = 1 - smooth(0.5) = 0.5.
     */
    public static Stages stages(double age, double progress) {
        // Every stage fades out over the last tenth of progress.
        double finalClose = 1.0 - smooth((progress - CLOSE_START) / (1.0 - CLOSE_START));
        return new Stages(smooth(age / 5.0) * (1.0 - smooth((age - 12.0) / 12.0)) * finalClose,
                smooth((age - 8.0) / 14.0) * finalClose,
                smooth((age - 18.0) / 16.0) * finalClose,
                smooth((age - 26.0) / 22.0) * finalClose,
                smooth((age - 42.0) / 18.0) * finalClose,
                age < INTAKE_START_TICKS || progress >= CLOSE_START
                        ? 0.0 : smooth((age - INTAKE_START_TICKS) / 8.0)
                        * (1.0 - smooth((progress - 0.86) / 0.04)), finalClose);
    }

    static int sample(MagicParticleField.Frame frame, int effectCap, int layerBudget,
            MagicParticleField.Sink sink) {
        // Returns the number of particles sent to the sink. Particles skipped by a layer rule or
        // for low alpha are not counted.
        if (layerBudget <= 0 || frame.progress() >= 1.0) return 0;
        boolean fissure = "fissure".equals(frame.shape());
        boolean reality = "reality_rift".equals(frame.shape());
        // The count is bounded both by the caller's layer budget and by the shape's limit from
        // MagicParticleBudget.
        int requested = Math.min(layerBudget, MagicParticleBudget.effectLimit(frame.shape(), effectCap));
        // A non-finite radius also falls back to 0.15, because clamp maps it to the minimum.
        double radius = clamp(frame.radius(), 0.15, fissure ? 2.6 : 24.0);
        double age = Math.max(0.0, frame.age());
        Stages stages = stages(age, frame.progress());
        double yaw = 0.19 + 0.025 * Math.sin(age * 0.009);
        int[] expected = new int[8];
        int[] current = new int[8];
        // First pass: count each layer's share of requested, so ordinals can be spread evenly.
        // With 15 requested, layers 0 and 1 get five each and layers 2, 3, 4, 6 and 7 get one
        // each.
        for (int i = 0; i < requested; i++) expected[LAYERS[i % LAYERS.length]]++;
        int emitted = 0;
        for (int i = 0; i < requested; i++) {
            int layer = LAYERS[i % LAYERS.length];
            int ordinal = current[layer]++;
            int total = expected[layer];
            // Centres each ordinal in its share; a total of 5 gives 0.1, 0.3, 0.5, 0.7 and 0.9.
            double fraction = (ordinal + 0.5) / total;
            // Different salts give independent values for the same index.
            double random = noise(frame.seed(), i, 1);
            double randomB = noise(frame.seed(), i, 2);
            // Each particle loops from 0 to 1 over a period of 78..104 ticks, set by random.
            // Offsetting by fraction staggers particles within a layer.
            double cycle = fract(age / (78.0 + 26.0 * random) + fraction);
            // Slow flicker between 0.76 and 1.0.
            double echo = 0.88 + 0.12 * Math.sin(age * 0.073 + fraction * 27.0);
            double alpha = stages.closing();
            int color;
            double scale = 0.9;
            double height = 1.4;
            double roll = yaw;
            boolean upright = true;
            MagicParticleField.Point p;
            MagicParticleField.Sprite sprite;
            if (layer == 0 || layer == 1) { // lip strands, alternating between both sides
                int side = (ordinal % 2 == 0) ? -1 : 1;
                // Even ordinals go to the -1 lip and odd ordinals to the +1 lip. strandsOnLip counts one
                // side; a total of 5 gives 3 and 2.
                int strandsOnLip = (total + 1 - ordinal % 2) / 2;
                // Example with total 5 and ordinal 4: side -1, strandsOnLip 3, lip 2, so along =
                // 2.5/3 ≈ 0.83.
                int lip = ordinal / 2;
                double along = (lip + 0.5) / Math.max(1, strandsOnLip);
                MagicParticleField.Point centerLine = lip(along, side,
                        stages.opening(), stages.split(), age, radius, yaw);
                MagicParticleField.Point nextLine = lip(Math.min(1.0, along + 0.006), side,
                        stages.opening(), stages.split(), age, radius, yaw);
                // Roll follows the lip's tangent, measured toward a point 0.006 further along.
                roll = Math.atan2(nextLine.x() - centerLine.x(), nextLine.z() - centerLine.z());
                double upper = layer == 1 ? 0.10 : 0.0; // small lift for the dark layer
                p = centerLine.add(new MagicParticleField.Point(0.0, upper, 0.0));
                scale = (layer == 0 ? 0.78 : 1.75)
                        * (1.0 + 0.20 * Math.sin(along * 21.0 + age * 0.05));
                // Height reaches toward the farther neighbour one strand spacing away, stretched
                // by 1.4 so adjacent strands overlap; it is clamped to 1.15..4.6.
                double want = 1.0 / Math.max(1, strandsOnLip);
                double neighborA = lip(Math.min(1.0, along + want), side, stages.opening(),
                        stages.split(), age, radius, yaw).add(centerLine.scale(-1.0)).length();
                double neighborB = lip(Math.max(0.0, along - want), side, stages.opening(),
                        stages.split(), age, radius, yaw).add(centerLine.scale(-1.0)).length();
                height = Math.min(4.6, Math.max(1.15, Math.max(neighborA, neighborB) * 1.4));
                sprite = MagicParticleField.Sprite.FRACTURE;
                color = layer == 0 ? 0xEEEEEE : 0x080808;
                alpha *= stages.split() * echo * (layer == 0 ? 0.95 : 0.88);
            } else if (layer == 2) {
                int branch = ordinal % 6;
                // Six branches in three mirrored pairs, offset by -0.51, 0 and +0.51 radius.
                // strandsOnBranch counts the ordinals on this branch; a total of 8 gives 2, 2, 1, 1, 1, 1.
                int strandsOnBranch = (total + 5 - branch) / 6;
                // ordinal / 6 is this strand's index on its branch, centred within the branch's
                // share.
                double along = (ordinal / 6 + 0.5) / Math.max(1, strandsOnBranch);
                double sign = (branch % 2 == 0) ? -1.0 : 1.0;
                // branch / 2 is 0, 1 or 2, giving pair offsets of -0.51, 0 and +0.51 radius.
                double pair = (branch / 2 - 1) * radius * 0.51;
                double z = pair + sign * radius * 0.17 * along;
                // Branches grow outward with along and extend as the branches stage rises.
                double x = sign * radius * (0.16 + 0.67 * along) * stages.branches();
                x += radius * 0.025 * Math.sin(along * 23.0 + branch * 3.0);
                p = plane(x, z * stages.split(), 0.18 + 0.16 * Math.sin(along * 19.0), yaw);
                roll = yaw + sign * 1.12 + 0.22 * Math.sin(along * 17.0 + branch);
                scale = 0.45 + 0.24 * random;
                height = Math.min(4.6, Math.max(1.3, radius * 0.95 / Math.max(1, strandsOnBranch)));
                sprite = MagicParticleField.Sprite.FRACTURE;
                color = 0xBEBEBE;
                // The sine factor dims the ends without reaching zero: along 0 gives sin(0.12π) ≈
                // 0.37, and it peaks at along 0.5.
                alpha *= stages.branches() * (0.64 + 0.22 * echo) * Math.sin(Math.PI * (0.12 + 0.76 * along));
            } else if (layer == 3 || layer == 4) {
                // Fissures emit no intake particles; these indices are skipped and not counted.
                if (fissure) continue;
                // As cycle goes from 0 to 1, the spiral radius shrinks to zero and the centre
                // moves from frame.end to the origin, so particles spiral inward.
                double distance = (1.0 - cycle) * Math.min(12.0, radius * 0.5) * (0.22 + 0.78 * random);
                double helix = fraction * TAU + cycle * (5.1 + 2.0 * random)
                        + 0.15 * Math.sin(cycle * 17.0 + random * 13.0);
                p = frame.end().scale(1.0 - cycle).add(new MagicParticleField.Point(
                        Math.cos(helix) * distance, Math.sin(cycle * Math.PI) * 1.2, Math.sin(helix) * distance));
                scale = layer == 3 ? 0.62 : 0.38;
                height = layer == 3 ? 2.3 : 1.3;
                roll = helix * 0.18;
                sprite = layer == 3
                        ? MagicParticleField.Sprite.WISP : MagicParticleField.Sprite.FILAMENT;
                color = layer == 3 ? 0x151515 : 0xDADADA;
                upright = false;
                alpha *= stages.intake() * Math.pow(Math.sin(Math.PI * cycle), 1.5)
                        * (layer == 3 ? 0.82 : 0.95);
                // Reality rifts replace the whole intake result: position, sprite, and an alpha
                // driven by the core stage rather than intake or closing.
                if (reality) { // remain on the tear, then fall below it
                    MagicParticleField.Point rim = lip(fraction, ordinal % 2 == 0 ? -1 : 1,
                            stages.opening(), stages.split(), age, radius, yaw);
                    p = rim.scale(0.68).add(new MagicParticleField.Point(0.0, -0.4 - cycle * 3.2, 0.0));
                    alpha = stages.core() * Math.pow(Math.sin(Math.PI * cycle), 1.5) * 0.86;
                    sprite = layer == 3
                            ? MagicParticleField.Sprite.FRACTURE : MagicParticleField.Sprite.SPARK;
                }
            } else if (layer == 5) {
                continue;
            } else if (layer == 6) {
                // The spiral radius shrinks from 0.77 to 0.12 of its scale over a cycle, and
                // collapses entirely while the core stage is zero.
                double chamber = (0.12 + 0.65 * (1.0 - cycle)) * stages.core();
                double spiral = (ordinal % 3) * 2.1 + cycle * 6.4 + age * 0.018;
                p = plane(Math.cos(spiral) * radius * 0.35 * chamber - radius * 0.07,
                        Math.sin(spiral) * radius * 0.66 * chamber, 1.25 + 2.6 * cycle, yaw);
                scale = 0.6 + 0.3 * random;
                height = 1.5 + 1.1 * randomB;
                roll = spiral + yaw;
                sprite = MagicParticleField.Sprite.FILAMENT;
                // One in three core filaments is dark grey.
                color = ordinal % 3 == 0 ? 0x5C5C5C : 0xCFCFCF;
                alpha *= stages.core() * Math.pow(Math.sin(Math.PI * cycle), 1.5) * 0.83;
            } else { // Gathering dust cloud, then stars drifting off the rim.
                double arrival = stages.gathering();
                // Multiplying by the golden ratio and taking the fractional part spreads lanes
                // without lining them up with fraction.
                double lane = fract(fraction * 1.61803398875);
                MagicParticleField.Point rim = lip(lane, ordinal % 2 == 0 ? -1 : 1,
                        stages.opening(), Math.max(0.12, stages.split()), age, radius, yaw);
                double pull = 1.0 - cycle;
                MagicParticleField.Point cloud = plane((random - 0.5) * radius * 1.3 * pull,
                        (lane - 0.5) * radius * 1.7 * pull, (randomB - 0.5) * 0.8, yaw);
                // While gathering is above 0.02, stars sit in a cloud that tightens each cycle.
                // Afterwards they start on the rim and rise up to 1.6 above it.
                p = arrival > 0.02 ? cloud : rim.scale(0.5 + 0.5 * pull).add(
                        new MagicParticleField.Point(0.0, 0.4 + cycle * 1.2, 0.0));
                scale = 0.6 + 0.4 * random;
                height = scale * 1.25;
                roll = age * 0.025 + fraction * TAU;
                sprite = MagicParticleField.Sprite.STAR;
                color = 0xE2E2E2;
                upright = false;
                // Stars stay visible after gathering fades, at up to 0.8 of the opening stage.
                alpha *= Math.max(arrival, stages.opening() * 0.8) * Math.pow(Math.sin(Math.PI * cycle), 1.5);
            }
            // Alpha is capped at 0.95, so the byte is at most 242. Below 2, or with a non-finite
            // position, the particle is dropped.
            int outputAlpha = (int) (255.0 * clamp(alpha, 0.0, 0.95));
            if (outputAlpha < 2 || !MagicParticleField.finite(p)) continue;
            // Fissure particles are stood upright the same way as the tear surface.
            if (fissure) p = MagicRiftOpeningGeometry.orient(p, true);
            scale = clamp(scale, 0.05, 4.0);
            height = clamp(height, 0.05, 4.6);
            // Set only for flat sprites outside fissures.
            boolean allowGroundDepth = upright && !fissure;
            sink.particle(new MagicParticleField.Particle(p, sprite,
                    scale, height, fissure ? -roll : roll, (outputAlpha << 24) | color, true,
                    layer, i, allowGroundDepth,
                    null, fissure && upright ? new MagicParticleField.Point(0, 0, 1) : null));
            emitted++;
        }
        return emitted;
    }

    /** @param side -1 for one lip, +1 for the other; the +1 lip opens wider. */
    static MagicParticleField.Point lip(double along, double side, double open,
            double split, double age, double radius, double yaw) {
        // Zero at both ends and 1 at the middle; the 0.72 exponent widens the open section.
        double edge = Math.pow(Math.max(0.0, Math.sin(Math.PI * along)), 0.72);
        // Jagged profile from fixed harmonics, stable between frames.
        double jitter = radius * (0.055 * Math.sin(along * 11.0)
                + 0.024 * Math.sin(along * 37.0) + 0.012 * Math.sin(along * 83.0));
        double breathe = 1.0 + 0.055 * Math.sin(along * 23.0 + age * 0.09)
                + 0.025 * Math.sin(along * 57.0 - age * 0.06);
        // The -1 lip bulges to 0.30 radius and the +1 lip to 0.48, both scaled by open and the
        // breathing factor.
        double depth = side * radius * (side < 0 ? 0.30 : 0.48) * edge * open * breathe;
        // split scales both plane axes, so split 0 puts every lip point on the centre line. along
        // 0..1 maps to -0.94..+0.94 radius.
        return plane((jitter + depth) * split,
                (along * 2.0 - 1.0) * radius * 0.94 * split,
                0.19 * Math.sin(along * 27.0 + age * 0.018), yaw);
    }

    /**
     * Rotates (along, across) by yaw in the horizontal plane; y passes through unchanged.
     */
    private static MagicParticleField.Point plane(double along, double across, double y, double yaw) {
        return new MagicParticleField.Point(along * Math.cos(yaw) - across * Math.sin(yaw),
                y, along * Math.sin(yaw) + across * Math.cos(yaw));
    }

    /**
     * Deterministic per seed, index and salt. The final shift keeps the top 53 bits, giving a
     * uniform double in [0, 1).
     */
    private static double noise(long seed, int index, int salt) {
        long hash = seed + 0x9E3779B97F4A7C15L * (index * 5L + salt + 1L);
        hash = (hash ^ (hash >>> 30)) * 0xBF58476D1CE4E5B9L;
        hash = (hash ^ (hash >>> 27)) * 0x94D049BB133111EBL;
        hash ^= hash >>> 31;
        return (hash >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Smoothstep: input is clamped to 0..1, then 3v² - 2v³ gives 0 at 0, 0.5 at 0.5 and 1 at 1.
     */
    private static double smooth(double value) {
        value = clamp(value, 0.0, 1.0); return value * value * (3.0 - 2.0 * value);
    }
    private static double fract(double value) { return value - Math.floor(value); }
    /**
     * Non-finite input returns minimum rather than propagating NaN.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Double.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : minimum;
    }
}
