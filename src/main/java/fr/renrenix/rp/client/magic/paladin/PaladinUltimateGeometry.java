/*
 * Builds the geometry of a paladin ultimate effect as coloured, camera-facing quads: a rising
 * judgement column with expanding ground rings, a cathedral drawn in glowing motes and arches, and
 * helical beams. The public scene methods feed ray and sprite, which orient strips and billboards
 * from the camera right and up vectors. Both pass into quad, which scales alpha by the instance
 * opacity and hands what remains to the Sink. The static budget helpers let a caller choose a
 * detail level before constructing an instance. cathedral writes revealHeight, which stays set on
 * the instance and clips every mote and stroke its helpers emit.
 */
package fr.renrenix.rp.client.magic.paladin;

import fr.renrenix.rp.magic.visual.paladin.PaladinUltimateVisualPolicy;

import java.util.function.DoubleFunction;

public final class PaladinUltimateGeometry {
    /**
     * Colours are 24-bit RGB values; alpha travels separately to the Sink.
     */
    public static final int IVORY = 0xFFF3D5;
    public static final int GOLD = 0xE5B34E;
    public static final int WHITE = 0xFFFAEC;
    public static final int SHADOW_GOLD = 0xC4AE73;
    private final Sink sink;
    private final double age, opacity;
    private final int detail;
    /**
     * sprite and ray scale these vectors directly, so quads match the requested width only when
     * both have unit length.
     */
    private final Point cameraRight, cameraUp;
    /**
     * Depth from the facade at z 0 to the apse at z -32; cathedral and cathedralCurrents repeat
     * the same 32 as literals.
     */
    public static final double CATHEDRAL_NAVE_LENGTH = 32.0;
    public static final double CATHEDRAL_HEIGHT = 27.0;

    /**
     * Returns the quad budget of the cathedral for the given detail level.
     */
    public static int cathedralQuadAllowance(int detail) {
        return detail <= 0 ? 1800 : detail == 1 ? 4000 : 6600;
    }

    /**
     * A beam emits at most 19 quads at detail 0 (2 core rays, 2×4 strand segments, 1 flare, 8
     * sparks) and 77 above it (2 + 5×12 + 1 + 14), within these allowances.
     */
    public static int beamQuadAllowance(int detail) {
        return detail <= 0 ? 20 : 80;
    }

    /**
     * Picks the highest detail that fits 8192 quads. Example: requested 2, camera close, visible
     * 2, beams 10 gives reserve 200. Level 2 costs 6600·2+200 = 13400 and level 1 costs 8200, both
     * above the limit, so 0 is returned.
     */
    public static int sceneDetail(int requested, double distanceSquared,
            int visible, int beams) {
        // Distance caps the level: beyond 72 blocks (squared 5184) only 0, beyond 40 at most 1; a
        // negative request clamps to 0.
        int result = Math.max(0, Math.min(requested,
                distanceSquared > 72 * 72 ? 0 : distanceSquared > 40 * 40 ? 1 : 2));
        // At most four visible cathedrals and 48 beams are charged against the budget, and at
        // least one cathedral always is.
        int count = Math.max(1, Math.min(4, visible));
        int reserve = Math.max(0, Math.min(48, beams)) * beamQuadAllowance(0);
        while (result > 0 && cathedralQuadAllowance(result) * count + reserve > 8192) result--;
        return result;
    }

    public PaladinUltimateGeometry(Sink sink, double age, double opacity, int detail,
            Point cameraRight, Point cameraUp) {
        this.sink = sink;
        this.age = age;
        // Opacity is clamped to 0..1 and detail to 0..2, so every detail ternary below only ever
        // sees 0, 1 or 2.
        this.opacity = Math.max(0, Math.min(1, opacity));
        this.detail = Math.max(0, Math.min(2, detail));
        this.cameraRight = cameraRight;
        this.cameraUp = cameraUp;
    }

    public void judgement() {
        double formation = PaladinUltimateVisualPolicy.formation(age);
        double released = PaladinUltimateVisualPolicy.smooth((age - 38) / 7);
        double radius = PaladinUltimateVisualPolicy.radiusAt(age);
        // Each strand is an 11-point polyline drawn as 10 ray segments; strands grow from 10 to 18
        // with detail.
        int strands = 10 + 4 * detail;
        for (int i = 0; i < strands; i++) {
            double angle = Math.PI * 2 * i / strands;
            double base = .65 + (i % 3) * .32;
            Point prior = null;
            for (int j = 0; j <= 10; j++) {
                double t = j / 10.0;
                // Heights reach 43.6 but are scaled by formation, starting at 14% of full height.
                double y = (.6 + t * 43) * (.14 + formation * .86);
                // Three base radii (.65, .97, 1.29) rotate by i % 3; the sine makes the strands
                // breathe, and the release widens them.
                double r = base * (1 + .48 * Math.sin(t * 5 + age * .04 + i)) * (.4 + released * .6);
                Point at = new Point(Math.cos(angle + t * .45) * r, y, Math.sin(angle + t * .45) * r);
                if (prior != null) ray(prior, at, .35 + 1.1 * released, i % 3 == 0 ? GOLD : IVORY,
                        (.08 + .15 * released) * (1 - t * .65), 0);
                prior = at;
            }
        }
        for (int i = 0; i < 4; i++) {
            double turn = Math.PI * i / 4;
            // Four crossed sheets taper from full width at the ground to a quarter at height
            // 44·formation.
            Point across = new Point(Math.cos(turn), 0, Math.sin(turn)).scale((.18 + .85 * released) * formation);
            quad(0, across.scale(-1).add(0, .3, 0), across.add(0, .3, 0), across.scale(.25).add(0, 44 * formation, 0),
                    across.scale(-.25).add(0, 44 * formation, 0), WHITE, .15 + .23 * released);
        }
        if (radius > .01) {
            int segments = 80 + detail * 24;
            for (int band = 0; band < 3; band++) {
                // Three concentric bands step 1.4 inward from the policy radius but never shrink
                // below .1.
                double r = Math.max(.1, radius - band * 1.4);
                for (int i = 0; i < segments; i++) {
                    double t0 = Math.PI * 2 * i / segments, t1 = Math.PI * 2 * (i + 1) / segments;
                    double wave0 = .08 * Math.sin(t0 * 11 + age * .1), wave1 = .08 * Math.sin(t1 * 11 + age * .1);
                    Point a = polar(r, t0, .2 + wave0), b = polar(r, t1, .2 + wave1);
                    ray(a, b, 1.1 - band * .27, band == 0 ? WHITE : GOLD, .6 - band * .16, 0);
                    // Only the outer band sprouts upward spikes, on every sixth segment at detail
                    // 0 and every third otherwise, leaning slightly toward the centre.
                    if (band == 0 && i % (detail == 0 ? 6 : 3) == 0) ray(a, a.add(Math.cos(t0) * -.35, 1.2 + 1.6 * (.5 + .5 * Math.sin(i * 2.39 + age * .16)), Math.sin(t0) * -.35), .55, IVORY, .43, 0);
                }
            }
        }
        int motes = 48 + detail * 24;
        for (int i = 0; i < motes; i++) {
            double phase = frac(i * .6180339887 + age * .012), angle = i * 2.399963 + age * .003;
            // Before age 40 motes spiral inward and rise up to 7; afterwards they trail inside the
            // expanding ring, never closer than .5 to the axis.
            double r = age < 40 ? (1 - phase) * (2.5 + 4 * formation) : Math.max(.5, radius - phase * 10);
            Point p = polar(r, angle, .4 + phase * (age < 40 ? 7 : 3.5));
            sprite(p, .14 + .27 * Math.sin(phase * Math.PI), .3 + .4 * phase, i % 3 == 0 ? 3 : 0, i % 2 == 0 ? GOLD : IVORY, .5 * Math.sin(phase * Math.PI));
        }
        // Eight gold diamonds lie flat at y .15 around the base and fade as the release
        // progresses.
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * i / 4, r = .9 + formation * 2.1;
            Point start = polar(r, a, .15), mid = polar(r + 1.8, a + .1, .15), tip = polar(r + 3.2, a, .15), other = polar(r + 1.8, a - .1, .15);
            quad(0, start, mid, tip, other, GOLD, .38 * formation * (1 - released * .75));
        }
    }

    public void cathedral() {
        // Every cathedralMote and cathedralStroke from here on is skipped above this height, so
        // the building appears to rise with formation.
        revealHeight = 1 + 27 * PaladinUltimateVisualPolicy.formation(age);
        int bays = 7;
        for (int bay = 0; bay < bays; bay++) {
            // Seven bays split the nave into six gaps of 32/6 ≈ 5.33, from z 0 down to z -32.
            double z = -bay * CATHEDRAL_NAVE_LENGTH / (bays - 1);
            for (int side : new int[] { -1, 1 }) {
                luminousColumn(side * 5.0, z, 11.8, .55);
                // Outer buttress columns are skipped at bay 0, and at detail 0 appear only on even
                // bays; each gets a flying strut to the main column.
                if (bay > 0 && (detail > 0 || bay % 2 == 0)) {
                    luminousColumn(side * 7.3, z, 4.8, .30);
                    trace(new Point(side * 7.3, 4.8, z), new Point(side * 5.0, 10.8, z), .48, GOLD, .34);
                }
                if (bay < bays - 1) {
                    double middle = z - CATHEDRAL_NAVE_LENGTH / (bays - 1) / 2;
                    // side = true lays the arch along z, so these form the arcade between
                    // neighbouring bays.
                    arch(new Point(side * 5.0, 5.5, middle), 2.05, 4.5, .38, true, IVORY, .50);
                }
            }
            // Transverse rib spanning the nave between the ±5 columns at capital height.
            arch(new Point(0, 11.8, z), 5.0, 6.5, .52, false, IVORY, .62);
            if (bay < bays - 1) for (int side : new int[] { -1, 1 }) trace(new Point(side * 5.0, 11.8, z), new Point(side * 5.0, 11.8, z - CATHEDRAL_NAVE_LENGTH / (bays - 1)), .38, GOLD, .40);
        }
        // Three nested portal arches step outward and forward in z, with the middle one gold.
        for (int ring = 0; ring < 3; ring++) arch(new Point(0, 1.4, .5 + ring * .25), 2.7 + ring * .48, 5.4 + ring * .55,
                .40, false, ring == 1 ? GOLD : IVORY, .64 - ring * .07);
        // The two gable lines meet at the apex (0, 18.7) above the facade.
        trace(new Point(-5, 11.8, .3), new Point(0, 18.7, .3), .50, IVORY, .57);
        trace(new Point(0, 18.7, .3), new Point(5, 11.8, .3), .50, IVORY, .57);
        rose(new Point(0, 11.9, .75), 2.7);
        luminousTower(-7.6, .1); luminousTower(7.6, .1);
        // Roof ridge running the full nave length at y 18.3.
        trace(new Point(0, 18.3, 0), new Point(0, 18.3, -32), .42, GOLD, .42);
        radiantCross(new Point(0, 19.7, .2), 1.2);
        // Apse arch and smaller rose close the far end at z -32.
        arch(new Point(0, 8.5, -32), 4.3, 7.5, .50, false, IVORY, .50);
        rose(new Point(0, 12.0, -32.15), 1.65);
        cathedralCurrents();
        int motes = 40 + detail * 28;
        for (int i = 0; i < motes; i++) {
            double phase = frac(i * .6180339887 + age * .006), x = Math.sin(i * 2.399963) * 5.8;
            Point at = new Point(x, phase * 22, -32 * frac(i * .41421356));
            cathedralMote(at, .19 + .15 * Math.sin(phase * Math.PI), i % 4 == 0 ? 3 : 0,
                    i % 3 == 0 ? GOLD : IVORY, .32 * Math.sin(phase * Math.PI));
        }
    }

    /**
     * Animated currents of motes flowing down the nave, sparks running along the
     * floor and rays around the rose window. Every mote stays below the height
     * revealed so far.
     */
    private void cathedralCurrents() {
        // Opening ramps from age 12 over 28 units and scales both mote alpha and spread.
        double opening = PaladinUltimateVisualPolicy.smooth((age - 12) / 28);
        int steps = detail == 0 ? 11 : detail == 1 ? 13 : 18;
        // Six streams: bays 1, 3 and 5 on each side, each descending from y 17.1 to 3.3.
        for (int bay = 1; bay <= 5; bay += 2) for (int side : new int[] { -1, 1 }) {
            Point prior = null;
            for (int n = 0; n <= steps; n++) {
                double t = n / (double) steps;
                double wave = Math.sin(t * 7 - age * .065 + bay);
                double x = side * (.7 + opening * (3.5 + 1.1 * Math.sin(t * Math.PI)) + wave * .20 * Math.sin(t * Math.PI));
                Point at = new Point(x, 17.1 - t * 13.8, -bay * CATHEDRAL_NAVE_LENGTH / 6 + Math.sin(t * Math.PI) * (.7 + .24 * wave));
                // Raising the cosine to the fifth power yields short bright packets; above .84 a
                // mote switches to white and tile 3.
                double packet = Math.pow(.5 + .5 * Math.cos(t * 10 + age * .15 + bay), 5);
                cathedralMote(at, .23 + .19 * packet, packet > .84 ? 3 : 0,
                        packet > .84 ? WHITE : GOLD, (.16 + .39 * packet) * opening);
                // prior advances every sample, so each stroke spans only one step, drawn on every
                // third step at detail above 0.
                if (prior != null && detail > 0 && n % 3 == 0) cathedralStroke(prior, at, .16,
                        IVORY, .12 * opening);
                prior = at;
            }
        }
        int sparks = detail == 0 ? 24 : detail == 1 ? 32 : 48;
        // The front sweeps the whole nave once per 95 age units; sparks trail up to 4 behind it
        // and wrap back to z 0.
        double front = frac(age / 95) * 32;
        for (int i = 0; i < sparks; i++) {
            double phase = i / (double) sparks;
            double z = -frac((front + phase * 4) / 32) * 32;
            double x = Math.sin(phase * Math.PI * 4) * (3.9 + .35 * Math.sin(age * .045));
            cathedralMote(new Point(x, .38 + .5 * Math.sin(phase * Math.PI), z),
                    .20 + .13 * Math.sin(phase * Math.PI), i % 4 == 0 ? 3 : 0, IVORY,
                    .48 * opening);
        }
        // dawn is sin(π·u) with u from the policy, so it peaks at u = .5; rays are skipped
        // entirely when it is .01 or less.
        double dawn = Math.sin(Math.PI * PaladinUltimateVisualPolicy.unit((age - 20) / 36));
        if (dawn > .01) for (int spoke = 0; spoke < 8; spoke++) {
            double angle = Math.PI * spoke / 4 + age * .006;
            for (int n = 0; n < 7; n++) {
                double t = n / 6.0, radius = 2.9 + t * 3.4 * opening;
                // Eight spokes of seven motes radiate in front of the rose centre at y 11.9,
                // lengthening with opening.
                Point at = new Point(Math.cos(angle) * radius, 11.9 + Math.sin(angle) * radius, 1.05 + .30 * t);
                cathedralMote(at, .24 + .19 * (1 - t), n == 6 ? 3 : 0, n == 6 ? WHITE : GOLD,
                        (.53 - .23 * t) * dawn);
            }
        }
    }

    public void beam(Point from, Point to, double progress) {
        // The envelope fades the beam in and out; near-zero values emit nothing.
        double envelope = Math.sin(Math.PI * PaladinUltimateVisualPolicy.unit(progress));
        if (envelope < .001) return;
        Point axis = to.add(from.scale(-1)), normal = axis.normalize();
        // The reference axis swaps to x when the beam is nearly vertical, keeping the cross
        // product away from zero.
        Point around = normal.cross(Math.abs(normal.y) > .9 ? new Point(1, 0, 0) : new Point(0, 1, 0)).normalize();
        Point other = normal.cross(around).normalize();
        ray(from, to, .85, GOLD, .28 * envelope, 0);
        ray(from, to, .23, WHITE, .88 * envelope, 0);
        int strands = detail == 0 ? 2 : 5;
        int steps = detail == 0 ? 4 : 12;
        for (int i = 0; i < strands; i++) {
            Point prior = from;
            for (int n = 1; n <= steps; n++) {
                double t = n / (double) steps;
                double turn = t * 8 + i * Math.PI * 2 / strands + age * .13;
                // Strands wind around the axis with radius .36·sin(πt), pinching to the core at
                // both ends.
                Point at = from.add(axis.scale(t))
                        .add(around.scale(Math.cos(turn) * .36 * Math.sin(t * Math.PI)))
                        .add(other.scale(Math.sin(turn) * .36 * Math.sin(t * Math.PI)));
                ray(prior, at, .12, i % 2 == 0 ? IVORY : GOLD, .58 * envelope, 0);
                prior = at;
            }
        }
        // Impact flare at the target, growing and shrinking with the envelope.
        sprite(to, 2.4 * envelope, 2.4 * envelope, 0, WHITE, .65 * envelope);
        for (int i = 0; i < (detail == 0 ? 8 : 14); i++) {
            // Sparks spread outward and rise as progress grows, in four height tiers set by i % 4.
            double turn = i * 2.399963, r = .4 + progress * 2.8;
            Point start = to.add(Math.cos(turn) * r, progress * (1 + i % 4), Math.sin(turn) * r);
            sprite(start, .13, .35, 3, i % 3 == 0 ? GOLD : IVORY, .7 * envelope);
        }
    }

    // Samples a path into slightly drifting motes with a travelling pulse; a seed
    // taken from the start point keeps neighbouring paths out of step.
    private void curve(DoubleFunction<Point> path, int steps, double size, int color, double alpha) {
        Point origin = path.apply(0);
        Point prior = null;
        // Paths starting at different points get different seeds, so their pulses and jitter
        // differ.
        double seed = origin.x * 1.713 + origin.y * .837 + origin.z * .619;
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            Point base = path.apply(t);
            // A cosine raised to the sixth power gives a narrow bright pulse moving along t; above
            // .78 the mote turns white.
            double travelling = Math.pow(.5 + .5 * Math.cos(t * 8 - age * .16 + seed), 6);
            double pulse = .66 + .34 * travelling;
            Point at = base.add(
                    Math.sin(age * .031 + i * 1.91 + seed) * size * .12,
                    Math.sin(age * .023 + i * 2.17 + seed) * size * .10,
                    Math.cos(age * .027 + i * 1.37 + seed) * size * .13);
            // Each path emits steps + 1 motes, jittered by about a tenth of their size, with alpha
            // capped at .76.
            cathedralMote(at, size * (.86 + .28 * travelling), 0, travelling > .78 ? WHITE : color,
                    Math.min(.76, alpha * (.78 + .45 * travelling)));
            // Halos appear on every eighth sample at detail 1 and every fourth at detail 2; white
            // sparks appear on every fifth only at detail 2.
            if (detail > 0 && i % (detail == 1 ? 8 : 4) == 0) cathedralMote(at,
                    size * 1.85, 0, color, .085 * pulse);
            if (detail > 1 && i % 5 == 0) cathedralMote(at, size * .32, 3, WHITE, .68 * pulse);
            // Like the currents, each stroke joins only consecutive samples.
            if (prior != null && detail > 0 && i % (detail == 1 ? 3 : 2) == 0) cathedralStroke(prior,
                    at, size * .30, color, alpha * .30);
            prior = at;
        }
    }

    /**
     * Samples a straight segment into luminous motes, spaced according to the
     * detail level.
     */
    private void trace(Point from, Point to, double size, int color, double alpha) {
        double spacing = detail == 0 ? 1.6 : detail == 1 ? 1.15 : .95;
        // Example: a column shaft from y .3 to 11.8 is 11.5 long; detail 0 gives ceil(11.5/1.6) =
        // 8 steps (9 motes), detail 2 gives ceil(11.5/.95) = 13.
        int steps = Math.max(2, Math.min(52, (int) Math.ceil(to.add(from.scale(-1)).length() / spacing)));
        curve(t -> from.add(to.add(from.scale(-1)).scale(t)), steps, size, color, alpha);
    }

    private void luminousColumn(double x, double z, double height, double size) {
        trace(new Point(x, .3, z), new Point(x, height, z), size, IVORY, .57);
        // At detail above 0, a gold spiral of about 1.1 turns winds up the shaft, shifting with
        // age.
        if (detail > 0) curve(t -> new Point(x + Math.cos(t * 7 - age * .1) * .23, .5 + t * (height - .8),
                z + Math.sin(t * 7 - age * .1) * .23), detail == 1 ? 7 : 10, size * .5, GOLD, .36);
        int ring = detail == 0 ? 7 : 12;
        // A base ring at y .35 and a wider capital ring at the column top; t runs 0..1 over a full
        // circle.
        curve(t -> new Point(x + Math.cos(t * Math.PI * 2) * size * .9, .35, z + Math.sin(t * Math.PI * 2) * size * .9), ring, size * .65, GOLD, .37);
        curve(t -> new Point(x + Math.cos(t * Math.PI * 2) * size, height, z + Math.sin(t * Math.PI * 2) * size), ring, size * .65, IVORY, .45);
    }

    private void luminousTower(double x, double z) {
        for (int side : new int[] { -1, 1 }) {
            // Front posts always appear; rear posts 2.6 behind are added at detail above 0.
            trace(new Point(x + side * 1.45, .2, z), new Point(x + side * 1.45, 19.1, z), .59, IVORY, .61);
            if (detail > 0) trace(new Point(x + side * 1.45, .2, z - 2.6), new Point(x + side * 1.45, 19.1, z - 2.6), .38, GOLD, .36);
        }
        for (int floor = 0; floor < 3; floor++) arch(new Point(x, 5.4 + floor * 4.1, z + .15), 1.1, 2.85, .42, false, GOLD, .54);
        arch(new Point(x, 18.6, z), 1.45, 2.8, .55, false, IVORY, .68);
        for (int side : new int[] { -1, 1 }) {
            // Spire edges converge on (x, 25.6, z - 1.2); the cross above reaches 26.95.
            trace(new Point(x + side * 1.7, 20.1, z), new Point(x, 25.6, z - 1.2), .53, GOLD, .62);
            if (detail > 0) trace(new Point(x + side * 1.7, 20.1, z - 2.6), new Point(x, 25.6, z - 1.2), .37, IVORY, .40);
        }
        radiantCross(new Point(x, 26.2, z - 1.2), .75);
    }

    private void radiantCross(Point center, double size) {
        // The vertical bar spans 2·size, and the crossbar spans 1.3·size, raised .25 above centre.
        trace(center.add(0, -size, 0), center.add(0, size, 0), .35, IVORY, .65);
        trace(center.add(-size * .65, .25, 0), center.add(size * .65, .25, 0), .30, GOLD, .60);
        cathedralMote(center.add(0, .25, 0), size * 1.7, 0, GOLD, .18);
    }

    private void arch(Point base, double radius, double height, double size, boolean side, int color, double alpha) {
        int steps = detail == 0 ? 7 : detail == 1 ? 10 : 13;
        for (int sign : new int[] { -1, 1 }) {
            curve(t -> {
                // A cubic Bézier with x controls r, r, .4r, 0 and y controls 0, .7h, .88h, h: each
                // half rises from ±radius at the base to the shared apex at height, forming a
                // pointed arch.
                double inv = 1 - t, x = sign * radius * (inv * inv * inv + 3 * inv * inv * t + 1.2 * inv * t * t);
                double y = height * (2.1 * inv * inv * t + 2.64 * inv * t * t + t * t * t);
                return side ? base.add(0, y, x) : base.add(x, y, 0);
            }, steps, size, color, alpha);
        }
    }

    private void rose(Point center, double radius) {
        int segments = detail == 0 ? 24 : detail == 1 ? 28 : 36;
        curve(t -> center.add(Math.cos(t * Math.PI * 2) * radius, Math.sin(t * Math.PI * 2) * radius, 0), segments, .37, IVORY, .65);
        for (int petal = 0; petal < 8; petal++) {
            final double a = Math.PI * petal / 4 + Math.sin(age * .018) * .09;
            curve(t -> {
                // The petal radius swings from .9R to .1R and back while the sine widens it
                // sideways, giving a closed teardrop rotated to angle a.
                double turnx = t * Math.PI * 2, r = radius * (.5 + .4 * Math.cos(turnx));
                double side = radius * (.15 + .035 * Math.sin(age * .055 + a * 3)) * Math.sin(turnx);
                return center.add(Math.cos(a) * r - Math.sin(a) * side, Math.sin(a) * r + Math.cos(a) * side, 0);
            }, detail == 0 ? 7 : detail == 1 ? 9 : 12, .24, GOLD, .55);
        }
        double unfurl = PaladinUltimateVisualPolicy.smooth((age - 18) / 22);
        for (int petal = 0; petal < 8; petal++) for (int tail = 0; tail < 3; tail++) {
            double turn = Math.PI * petal / 4 + age * .034 - tail * .055;
            // Orbiting heads reach from .58 to 1.0 of the radius as unfurl grows; two fainter
            // tails trail .055 rad apart.
            double reach = radius * (.58 + .42 * unfurl + .05 * Math.sin(age * .08 + petal));
            Point at = center.add(Math.cos(turn) * reach, Math.sin(turn) * reach, .12);
            cathedralMote(at, tail == 0 ? .31 : .19, tail == 0 ? 3 : 0,
                    tail == 0 ? WHITE : GOLD, (.68 - tail * .18) * unfurl);
        }
        cathedralMote(center, radius * (.60 + .08 * Math.sin(age * .055)), 0, IVORY, .25);
        radiantCross(center, radius * .26);
    }

    /**
     * Infinite until cathedral runs, so nothing is clipped before then; afterwards it keeps the
     * last formation-based height.
     */
    private double revealHeight = Double.POSITIVE_INFINITY;

    private void cathedralMote(Point at, double size, int tile, int color, double alpha) {
        // Tests the top edge as y + size, a full size above the centre, so motes vanish slightly
        // before reaching the limit.
        if (at.y + size > revealHeight) return;
        sprite(at, size, size, tile, color, alpha);
    }

    private void cathedralStroke(Point a, Point b, double width, int color, double alpha) {
        // Clips on the higher endpoint plus half the width.
        if (Math.max(a.y, b.y) + width * .5 > revealHeight) return;
        ray(a, b, width, color, alpha, 0);
    }

    private void ray(Point a, Point b, double width, int color, double alpha, int sprite) {
        Point axis = b.add(a.scale(-1)).normalize();
        // facing is normal to the camera plane; the strip widens along axis × facing so it stays
        // face-on to the viewer.
        Point facing = cameraRight.cross(cameraUp);
        Point side = axis.cross(facing);
        // A segment pointing at the camera gives a near-zero side vector, so the strip falls back
        // to camera right.
        if (side.length() < .01) side = cameraRight;
        side = side.normalize().scale(width / 2);
        quad(sprite, a.add(side.scale(-1)), a.add(side), b.add(side), b.add(side.scale(-1)), color, alpha);
    }
    private void sprite(Point center, double width, double height, int tile, int color, double alpha) {
        // Corners go bottom-left, bottom-right, top-right, top-left in the camera plane.
        Point r = cameraRight.scale(width / 2), u = cameraUp.scale(height / 2);
        quad(tile, center.add(r.scale(-1)).add(u.scale(-1)), center.add(r).add(u.scale(-1)),
                center.add(r).add(u), center.add(r.scale(-1)).add(u), color, alpha);
    }
    private void quad(int sprite, Point a, Point b, Point c, Point d, int color, double alpha) {
        // Tile indices outside 0..15 throw instead of being drawn.
        if (sprite < 0 || sprite > 15) throw new IllegalArgumentException("Sacred manifestations require the particle atlas");
        double result = alpha * opacity;
        // Quads with alpha of .002 or less, or with NaN or infinite alpha, are dropped; the rest
        // are capped at .92 before reaching the sink.
        if (result <= .002 || !Double.isFinite(result)) return;
        sink.quad(sprite, a, b, c, d, color, Math.min(.92, result));
    }
    private static Point polar(double r, double a, double y) { return new Point(Math.cos(a) * r, y, Math.sin(a) * r); }
    private static double frac(double value) { return value - Math.floor(value); }

    public record Point(double x, double y, double z) {
        public Point add(Point p) { return new Point(x + p.x, y + p.y, z + p.z); }
        public Point add(double a, double b, double c) { return new Point(x + a, y + b, z + c); }
        public Point scale(double n) { return new Point(x * n, y * n, z * n); }
        public double length() { return Math.sqrt(x * x + y * y + z * z); }
        /**
         * Near-zero vectors normalize to (1, 0, 0) rather than NaN, which keeps ray and beam
         * finite when endpoints coincide.
         */
        public Point normalize() { double n = length(); return n < 1e-8 ? new Point(1, 0, 0) : scale(1 / n); }
        public Point cross(Point p) { return new Point(y * p.z - z * p.y, z * p.x - x * p.z, x * p.y - y * p.x); }
    }

    /**
     * Receives each surviving quad with its tile, four corners in winding order, RGB colour and
     * final alpha.
     */
    @FunctionalInterface
    public interface Sink { void quad(int sprite, Point a, Point b, Point c, Point d, int color, double alpha); }
}
