/*
 * Draws a zigzag bolt from the frame origin to `frame.end()` as a chain of segments, each emitted
 * as a wide core particle plus a thinner bright line. Two short branches then fork off at one
 * third and two thirds along the bolt. `node` supplies the jittered joint positions. The
 * "void_lightning" shape switches to darker colours and wider particles.
 */
package fr.renrenix.rp.client.magic.visual;

/** Éclair en zigzag : noyau, liseré clair et deux ramifications latérales. */
public final class MagicLightningField {
    private MagicLightningField() {}

    static int sample(MagicParticleField.Frame frame, int detail, int allowance, MagicParticleField.Sink sink) {
        int limit = Math.min(allowance, MagicParticleBudget.effectLimit(frame.shape(), detail));
        // A budget below two or a near-zero bolt length draws nothing.
        if (limit < 2 || frame.end().length() < 0.02) {
            return 0;
        }
        boolean dark = "void_lightning".equals(frame.shape());
        // About one segment per 2 units of length, kept between 3 and 12. Length 9 gives ceil(4.5)
        // = 5 segments.
        int segments = Math.min(12, Math.max(3, (int) Math.ceil(frame.end().length() / 2.0)));
        int emitted = 0;
        // Each segment uses two slots, so the count is also capped at half the budget. A limit of
        // 6 cuts 5 segments to 3.
        segments = Math.min(segments, limit / 2);
        double fade = Math.sin(Math.PI * Math.max(0.02, Math.min(0.98, frame.progress())));
        // Rises fast, then drops sharply near the end. At progress 0.5, `sin` gives 1, capped at
        // 1, times 1 - 0.5^5, for 0.969.
        fade = Math.min(1.0, fade * 2.30) * (1.0 - Math.pow(frame.progress(), 5.0));
        for (int i = 0; i < segments; i++) {
            var from = node(frame, i, segments);
            var to = node(frame, i + 1, segments);
            var direction = to.add(from.scale(-1.0));
            double length = direction.length();
            var center = from.add(to).scale(0.5);
            int shade = (int) (255.0 * Math.max(0.0, Math.min(0.96, fade)));
            sink.particle(new MagicParticleField.Particle(center, MagicParticleField.Sprite.VOID_CORE,
                    dark ? 0.58 : 0.42, length * 1.13, 0.0, ((int) (shade * 0.90) << 24)
                    | (dark ? 0x08080D : 0x6356AB), true, 0, emitted++, false, direction));
            sink.particle(new MagicParticleField.Particle(center, MagicParticleField.Sprite.VOID_CORE,
                    dark ? 0.18 : 0.16, length * 1.10, 0.0, (shade << 24)
                    | (dark ? 0xE0E2EE : 0xEAF4FF), true, 1, emitted++, false, direction));
        }
        for (int branch = 0; branch < 2 && emitted + 2 <= limit; branch++) {
            // Forks at joint index 1/3 and 2/3 of the segments, never at the origin.
            int index = Math.max(1, segments * (branch + 1) / 3);
            var from = node(frame, index, segments);
            var normal = frame.end().normalized().cross(new MagicParticleField.Point(0.0, 0.0, 1.0)).normalized();
            // Each branch reaches 11% of the bolt forward and sideways. The two branches go to
            // opposite sides, farther for the dark variant.
            var to = from.add(frame.end().scale(0.11)).add(normal.scale((branch == 0 ? -1 : 1) * (dark ? 1.90 : 1.15)));
            var direction = to.add(from.scale(-1.0));
            int alpha = (int) (fade * 190.0);
            sink.particle(new MagicParticleField.Particle(from.add(to).scale(0.5), MagicParticleField.Sprite.VOID_CORE,
                    dark ? 0.31 : 0.11, direction.length() * 1.10, 0.0,
                    (alpha << 24) | (dark ? 0x12111B : 0xD7D8FF), true, 2, emitted++, false, direction));
        }
        return emitted;
    }

    static MagicParticleField.Point node(MagicParticleField.Frame frame, int index, int count) {
        double t = (double) index / count;
        // Both ends are pinned exactly, so the bolt always starts at the origin and ends at `end`.
        if (index == 0) {
            return new MagicParticleField.Point(0.0, 0.0, 0.0);
        }
        if (index == count) {
            return frame.end();
        }
        var axis = frame.end().normalized();
        // Uses the x axis as reference when the bolt is nearly vertical, so the cross product does
        // not collapse.
        var side = axis.cross(Math.abs(axis.y()) > 0.9 ? new MagicParticleField.Point(1.0, 0.0, 0.0)
                : new MagicParticleField.Point(0.0, 1.0, 0.0)).normalized();
        var up = axis.cross(side).normalized();
        // Offsets vanish at both ends and peak mid-bolt, at up to 0.72 to the side and 0.42
        // across.
        double envelope = Math.sin(t * Math.PI);
        // Only the low 16 bits of the seed set the zigzag pattern.
        double seed = (frame.seed() & 0xFFFFL) * 0.013;
        return frame.end().scale(t).add(side.scale(Math.sin(index * 4.37 + seed) * envelope * 0.72))
                .add(up.scale(Math.sin(index * 6.19 + seed * 0.61) * envelope * 0.42));
    }
}
