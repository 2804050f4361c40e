/*
 * Turns a zone frame into particle "grains" deterministically, so the same frame and allowance
 * always produce the same grains. Each grain draws four hashed random lanes from seed, time wave
 * and index. These place it on a lobed disc, and the preparation type picks its matter, colour,
 * motion and lifetime. Steam, irritant, catalysis and burst then override or modify the type's
 * look, in that order. Each grain is pushed to a caller-supplied sink.
 */
package fr.renrenix.rp.jobs.alchemist;

import java.util.function.Consumer;

public final class AlchemyVisualPattern {
    /**
     * Hard ceiling on grains per `sample` call, whatever allowance the caller passes.
     */
    public static final int MAX_GRAINS = 48;

    public enum Matter {
        OIL, FLAME, SOOT, FROST, MIST, ACID, FUME, HERB, GLIMMER, ARC, VAPOUR
    }

    /**
     * `x` and `z` are offsets on the zone disc and `y` is a height; `v*` are per-tick velocities.
     */
    public record Grain(Matter matter, double x, double y, double z, double vx,
                        double vy, double vz, int color, float size, int lifetime) {}

    public record Frame(AlchemyPreparationType type, double radius, long seed, double age,
                        boolean burning, boolean steam, boolean irritant,
                        boolean catalysed, boolean burst) {}

    private AlchemyVisualPattern() {}

    /**
     * Returns the number of grains emitted. An invalid frame returns 0 without touching the sink.
     */
    public static int sample(Frame frame, int allowance, Consumer<Grain> sink) {
        if (frame == null || frame.type == null || sink == null
                || !Double.isFinite(frame.radius) || !Double.isFinite(frame.age)
                || frame.radius <= 0.0 || frame.age < 0.0) {
            return 0;
        }
        int count = Math.min(MAX_GRAINS, Math.max(0, allowance));
        // Radius above 4 is clamped, matching the limit the packet encodes.
        double radius = Math.min(4.0, frame.radius);
        // Random inputs change once every 2 age units, so grains hold a layout within a wave and
        // reshuffle between waves. For example, age 5.9 gives wave 2.
        long wave = (long) (frame.age / 2.0);
        for (int i = 0; i < count; i++) {
            double radial = random(frame.seed + wave * 97L, i, 0);
            double turn = random(frame.seed + wave * 97L, i, 1);
            double lift = random(frame.seed + wave * 97L, i, 2);
            double jitter = random(frame.seed + wave * 97L, i, 3);
            double angle = turn * Math.PI * 2.0;
            // `sqrt(radial)` spreads grains evenly by area. The sine term adds three lobes scaled
            // 0.52..0.92, rotated by the seed.
            double r = radius * Math.sqrt(radial) * (0.72 + 0.20 * Math.sin(angle * 3.0
                    + (frame.seed % 11L)));
            double x = Math.cos(angle) * r;
            double z = Math.sin(angle) * r;
            double y = 0.045;
            double vx = 0.0;
            double vy = 0.008;
            double vz = 0.0;
            Matter matter;
            int color = frame.type.color();
            float size = 1.5F;
            int life = 24;
            // Steam and irritant vapour replace the type's look entirely; when both are set,
            // steam's colour wins.
            if (frame.steam || frame.irritant) {
                matter = Matter.VAPOUR;
                color = frame.steam ? 0xD9EDF3 : 0xB2A694;
                y = 0.08 + lift * 0.70;
                vx = Math.sin(angle) * 0.028;
                vz = Math.cos(angle) * 0.028;
                vy = 0.035 + jitter * 0.025;
                size = 1.65F;
                life = 28;
            } else {
                switch (frame.type) {
                    case INCENDIARY -> {
                        // An unlit incendiary shows a flat, motionless oil slick. Once burning,
                        // every fifth grain is rising soot and the rest are flame.
                        if (!frame.burning) {
                            matter = Matter.OIL;
                            color = i % 4 == 0 ? 0x9D743A : 0x382414;
                            size = 2.4F;
                            life = 32;
                            y = 0.035 + lift * 0.03;
                            vy = 0.0;
                        } else if (i % 5 == 0) {
                            matter = Matter.SOOT;
                            color = 0x42352C;
                            y = 0.35 + lift * 0.45;
                            vy = 0.045;
                            size = 1.35F;
                            life = 22;
                            vx = 0.012 * Math.sin(frame.age * 0.08 + angle);
                        } else {
                            matter = Matter.FLAME;
                            color = i % 3 == 0 ? 0xFFD58C : 0xF77824;
                            y = 0.05 + lift * 0.32;
                            vy = 0.018 + jitter * 0.040;
                            vx = 0.018 * Math.sin(angle + frame.age * 0.11);
                            vz = 0.018 * Math.cos(angle);
                            size = (float) (1.05 + jitter * 0.65);
                            life = 18;
                        }
                    }
                    case CRYOGENIC -> {
                        // Every third grain is low, slow mist; the others are frost that falls,
                        // since `vy` is negative.
                        matter = i % 3 == 0 ? Matter.MIST : Matter.FROST;
                        color = i % 3 == 0 ? 0xA1DDE7 : 0xC6F6FF;
                        y = matter == Matter.MIST ? 0.09 + lift * 0.22 : 0.20 + lift * 0.70;
                        vx = -0.025 * Math.sin(angle);
                        vz = 0.025 * Math.cos(angle);
                        vy = matter == Matter.MIST ? 0.003 : -0.012;
                        size = matter == Matter.MIST ? 1.35F : 1.65F;
                        life = 28;
                    }
                    case CORROSIVE -> {
                        matter = i % 4 == 0 ? Matter.FUME : Matter.ACID;
                        color = i % 4 == 0 ? 0xACC85B
                                : (i % 2 == 0 ? 0xDCE768 : 0x758C19);
                        y = matter == Matter.FUME ? 0.12 + lift * 0.25 : 0.035 + lift * 0.08;
                        vy = matter == Matter.FUME ? 0.028 : 0.018 + jitter * 0.020;
                        vx = (lift - 0.5) * 0.022;
                        vz = (jitter - 0.5) * 0.022;
                        size = matter == Matter.FUME ? 1.60F : 1.50F;
                        life = 22;
                    }
                    case TOXIC -> {
                        matter = i % 4 == 0 ? Matter.FUME : Matter.MIST;
                        color = i % 3 == 0 ? 0x63365D : (i % 3 == 1 ? 0xA85FBB : 0xC49DAE);
                        y = 0.12 + lift * 0.78;
                        // The drift depends on the grain's own position, so neighbouring grains
                        // swirl differently.
                        vx = 0.015 * Math.cos(frame.age * 0.065 + z);
                        vz = 0.015 * Math.sin(frame.age * 0.07 + x);
                        vy = 0.006 + jitter * 0.008;
                        size = 1.75F;
                        life = 34;
                    }
                    case STIMULANT -> {
                        matter = i % 3 == 0 ? Matter.HERB : Matter.GLIMMER;
                        color = i % 3 == 0 ? 0xABCB74 : (i % 2 == 0 ? 0xFFD88A : 0xFFF0BD);
                        y = 0.09 + lift * 0.55;
                        // Velocity points back toward the centre, drawing glimmer inward.
                        vx = -x * 0.008;
                        vz = -z * 0.008;
                        vy = 0.022 + jitter * 0.022;
                        size = matter == Matter.HERB ? 1.25F : 0.95F;
                        life = 26;
                    }
                    case UNSTABLE -> {
                        matter = i % 3 == 0 ? Matter.ARC : Matter.GLIMMER;
                        color = i % 3 == 0 ? 0xEEDFFF : (i % 2 == 0 ? 0x9E7DD7 : 0xCA90D1);
                        // Grains cluster around three nodes that orbit at 0.52 of the radius,
                        // replacing the disc position computed above.
                        double node = (i % 3) * Math.PI * 2.0 / 3.0 + frame.age * 0.016;
                        x = Math.cos(node) * radius * 0.52 + (lift - 0.5) * 0.65;
                        z = Math.sin(node) * radius * 0.52 + (jitter - 0.5) * 0.65;
                        y = 0.12 + lift * 0.45;
                        vx = (turn - 0.5) * 0.095;
                        vz = (radial - 0.5) * 0.095;
                        vy = 0.009 + jitter * 0.025;
                        size = 1.10F;
                        life = 12;
                    }
                    // Unreachable for the six current constants; it throws if a new type lacks a
                    // case.
                    default -> throw new IllegalStateException("Missing alchemy matter");
                }
            }
            // Every sixth grain becomes an arc with an outward kick. Irritant vapour still gets
            // arcs, while steam does not.
            if (frame.catalysed && i % 6 == 0 && !frame.steam) {
                matter = Matter.ARC;
                color = 0xF3D4FF;
                size = 1.15F;
                life = 12;
                vx += 0.040 * Math.cos(angle);
                vz += 0.040 * Math.sin(angle);
            }
            // Two grains in three are pulled to 28% of their distance and flung outward faster the
            // farther out they started. Lifetime is capped at 22.
            if (frame.burst && i % 3 != 0) {
                x *= 0.28;
                z *= 0.28;
                y = 0.10 + lift * 0.30;
                vx += Math.cos(angle) * (0.075 + radial * 0.120);
                vz += Math.sin(angle) * (0.075 + radial * 0.120);
                vy = 0.035 + jitter * 0.100;
                size = size * 1.25F;
                life = Math.min(life, 22);
            }
            sink.accept(new Grain(matter, x, y, z, vx, vy, vz, color, size, life));
        }
        return count;
    }

    /**
     * Mixes seed, grain index and lane into a 64-bit hash and keeps its top 53 bits as a double in
     * [0, 1). Identical inputs always give the same value.
     */
    private static double random(long seed, int sample, int lane) {
        long n = seed ^ ((long) sample * -7046029254386353131L)
                ^ ((long) lane * -3335678366873096957L);
        n = (n ^ (n >>> 30)) * -4658895280553007687L;
        n = (n ^ (n >>> 27)) * -7723592293110705685L;
        return ((n ^ (n >>> 31)) >>> 11) * 0x1.0p-53;
    }
}
