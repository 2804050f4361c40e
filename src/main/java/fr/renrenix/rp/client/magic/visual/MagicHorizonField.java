/*
 * Draws a broken-horizon ritual as jagged vertical tears. One tear stands at the centre and the
 * others are spaced around the rim of the frame's radius. Each tear is built from three stacked
 * segments whose end points come from `node`. Every segment is emitted as a pair: a wide dark
 * particle and a narrow bright one along the same direction. Emission stops as soon as fewer than
 * two budget slots remain.
 */
package fr.renrenix.rp.client.magic.visual;

/** L'Horizon brisé : fissures verticales réparties près du bord du cercle, plus une au centre. */
final class MagicHorizonField {
    private static final double TAU = Math.PI * 2.0;

    private MagicHorizonField() {}

    static int sample(MagicParticleField.Frame frame, int detail, int allowance, MagicParticleField.Sink sink) {
        int limit = Math.min(allowance, MagicParticleBudget.effectLimit(frame.shape(), detail));
        // Each segment needs two particles, so a budget below two draws nothing.
        if (limit < 2) {
            return 0;
        }
        double age = frame.age();
        double formation = smooth(age / 20.0);
        // Appears over 6 age units and fades out as progress goes from 0.72 to 1. At age 0 the
        // fade is 0, so the first frame returns immediately.
        double fade = smooth(age / 6.0) * (1.0 - smooth((frame.progress() - 0.72) / 0.28));
        if (fade <= 0.0) {
            return 0;
        }
        double radius = clamp(frame.radius(), 0.2, 20.0);
        // Detail is clamped to 0..2, giving 8, 10 or 12 rim tears. Detail 1 gives 10 rim tears
        // plus the centre one, up to 66 particles.
        int tears = 8 + 2 * Math.max(0, Math.min(2, detail));
        int emitted = 0;
        // Tear -1 is the centre tear: no spread, a fixed random angle and a taller height.
        for (int tear = -1; tear < tears && emitted + 2 <= limit; tear++) {
            double phase = noise(frame.seed(), tear + 1) * TAU;
            // Rim tears are evenly spaced, each nudged by up to about 0.75 radians.
            double theta = tear < 0 ? phase : tear * TAU / tears + phase * 0.12;
            double spread = tear < 0 ? 0.0
                    : radius * (0.84 + 0.09 * noise(frame.seed() + 29L, tear)) * (0.35 + 0.65 * formation);
            var radial = new MagicParticleField.Point(Math.cos(theta), 0.0, Math.sin(theta));
            var tangent = new MagicParticleField.Point(-radial.z(), 0.0, radial.x());
            var base = radial.scale(spread);
            double height = (tear < 0 ? 3.10 : 2.20 + 0.70 * noise(frame.seed() + 61L, tear)) * (0.3 + 0.7 * formation);
            double life = fade * (0.86 + 0.10 * Math.sin(age * 0.09 + phase));
            for (int segment = 0; segment < 3 && emitted + 2 <= limit; segment++) {
                var from = node(base, tangent, radial, height, segment, phase, age);
                var to = node(base, tangent, radial, height, segment + 1, phase, age);
                var direction = to.add(from.scale(-1.0));
                var center = from.add(to).scale(0.5);
                double width = tear < 0 ? 0.86 : 0.74 + 0.08 * noise(frame.seed() + 97L, tear);
                int alpha = (int) (255.0 * clamp(life, 0.0, 0.95));
                if (alpha >= 2) {
                    double length = direction.length() * 1.10;
                    var sprite = segment == 0 ? MagicParticleField.Sprite.MOTE_BASE
                            : segment == 1 ? MagicParticleField.Sprite.MOTE_BODY : MagicParticleField.Sprite.MOTE_TIP;
                    sink.particle(new MagicParticleField.Particle(center, sprite, width, length, 0.0,
                            (alpha << 24) | 0x171320, true, 0, emitted++, false, direction));
                    // Thin bright inner line drawn over the dark outer one with the same centre,
                    // length and direction.
                    sink.particle(new MagicParticleField.Particle(center, sprite, width * 0.42, length, 0.0,
                            (alpha << 24) | 0xF3EDFF, true, 1, emitted++, false, direction));
                }
            }
        }
        return emitted;
    }

    private static MagicParticleField.Point node(MagicParticleField.Point base, MagicParticleField.Point tangent,
            MagicParticleField.Point radial, double height, int index, double phase, double age) {
        // Node 0 is the tear's base with no sideways jag or bulge. Node 3 is its top at height 0.2
        // plus the tear height.
        double t = index / 3.0;
        // Fixed zigzag per node plus a slight shiver over time.
        double jag = index == 0 ? 0.0 : Math.sin(index * 4.7 + phase) * 0.35
                + Math.sin(age * 0.13 + phase + index) * 0.045;
        return base.add(tangent.scale(jag)).add(radial.scale(Math.sin(t * Math.PI + phase) * 0.12 * t))
                .add(new MagicParticleField.Point(0.0, 0.20 + height * t, 0.0));
    }

    private static double noise(long seed, int i) {
        long x = seed + i * -7046029254386353131L;
        x = (x ^ (x >>> 30)) * -4658895280553007687L;
        return ((x ^ (x >>> 27)) >>> 11) * 0x1.0p-53;
    }

    private static double smooth(double n) {
        n = clamp(n, 0.0, 1.0);
        return n * n * (3.0 - 2.0 * n);
    }

    private static double clamp(double n, double min, double max) {
        return Double.isFinite(n) ? Math.max(min, Math.min(max, n)) : min;
    }
}
