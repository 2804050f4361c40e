/*
 * Turns one frame of a large area spell, or the cast and release phase of a spell with a mapped
 * shape, into particles passed one by one to a sink. `sample` caps the particle count using the
 * caller's allowance and `MagicParticleBudget`, then gives each index stable random values from
 * the frame seed. It places each particle through a per-shape switch and emits it only if it is
 * visible and finite. `handles` decides which frames belong here. `spellShape`, `material` and
 * `palette` map ids to shapes, sprites and colours, and all methods are static and share no state.
 */
package fr.renrenix.rp.client.magic.visual;

import java.util.Set;

/** Silhouettes des grands effets de sorts par zone. */
public final class MagicUltimateField {
    private MagicUltimateField() {
    }

    /**
     * Returns how many particles reached the sink, which can be fewer than the computed count
     * because faint or non-finite ones are skipped. A zero or negative allowance makes the count
     * non-positive, so the loop never runs and 0 is returned.
     */
    static int sample(MagicParticleField.Frame frame, int detail, int allowance, MagicParticleField.Sink sink) {
        // The count is capped both by the caller's allowance and by the budget's limit for this
        // shape and detail level.
        int count = Math.min(allowance, MagicParticleBudget.effectLimit(frame.shape(), detail));
        // Cast and release frames draw a small silhouette around the caster, taking the shape from
        // the spell id instead of the frame.
        boolean casting = "cast".equals(frame.shape()) || "release".equals(frame.shape());
        String shape = casting ? spellShape(frame.spellId()) : frame.shape();
        double age = Math.max(0, frame.age());
        // A NaN or infinite radius becomes 0.2 because `clamp` returns the minimum for non-finite
        // values.
        double radius = clamp(frame.radius(), .20, 12);
        double progress = frame.progress();
        // `fadeIn` ramps up over the first 5 age units. `fadeOut` starts at progress .85 and
        // reaches 0 at 1. For example, progress .925 gives (.075/.15)=.5, then smooth .5 = .5, so
        // the alpha is halved.
        double fadeIn = smooth(age / 5), fadeOut = 1 - smooth((progress - .85) / .15);
        // `growth` rises over ages 0 to 40, and `impact` rises between ages 38 and 50. For
        // example, age 44 gives smooth(.5) = .5.
        double growth = smooth(age / 40), impact = smooth((age - 38) / 12);
        int emitted = 0;
        for (int i = 0; i < count; i++) {
            // Families interleave by index, so a smaller budget thins all eight groups evenly
            // instead of dropping whole groups.
            int family = i % 8;
            // The seeds depend only on the frame seed and the index, so a particle keeps the same
            // random values from frame to frame and moves smoothly. Offsetting the seed by 45
            // gives `seedB` a second, independent stream.
            double pick = (i + .5) / count, seedA = noise(frame.seed(), i), seedB = noise(frame.seed() + 45L, i);
            // Each particle loops `pulse` from 0 to 1 with a period between 28 and 52 age units,
            // phase-shifted by `seedB`. The angle steps by a fixed amount per index and drifts
            // slowly with age.
            double pulse = fract(age / (28 + seedA * 24) + seedB), angle = i * 2.3999632297 + age * .022;
            // `pop` is 0 at both ends of a pulse cycle and 1 at its middle, so particles fade in
            // and out as they loop.
            double pop = Math.pow(Math.sin(Math.PI * pulse), 1.3);
            // Before any fades, the base alpha lies between .54 and .94. The size and rotation
            // defaults here are overridden by most branches.
            double impactAlpha = fadeIn * fadeOut * (.54 + .4 * pop), material = .45 + .35 * seedA, height = material, rotation = angle;
            MagicParticleField.Point point;
            MagicParticleField.Point direction = null;
            MagicParticleField.Sprite sprite = MagicParticleField.Sprite.MOTE;
            boolean horizontal = false;
            int color = 0xffffff;
            if (casting) {
                boolean runes = family < 3;
                // `gather` follows progress when casting and runs backwards on release, so the
                // release animation undoes the cast.
                double gather = "release".equals(frame.shape()) ? 1 - progress : progress;
                // Runes sit on a flat ring whose radius goes from .72 to 1.04 as `gather` rises.
                // For example, `gather` .5 gives .88. Other particles rise from height .25 to 1.65
                // while their orbit shrinks with `pulse`.
                double orbit = runes ? .72 + .32 * gather : (1 - pulse) * (.9 + .4 * gather);
                point = new MagicParticleField.Point(Math.cos(angle) * orbit,
                        runes ? .06 : .25 + pulse * 1.4, Math.sin(angle) * orbit);
                horizontal = runes;
                // Non-rune cast particles use a sprite chosen by the spell's shape.
                sprite = runes ? MagicParticleField.Sprite.RUNE : material(shape, family);
                material = runes ? .24 : .19 + .22 * gather;
                height = material;
                impactAlpha *= runes ? .65 : pop;
                rotation = runes ? -angle : angle;
                color = palette(shape, family);
            } else switch (shape) {
                case "cataclysm_fire" -> {
                    // Boule de feu qui descend du ciel, puis vagues de flammes au sol après l'impact.
                    double fall = smooth((age - 40) / 20), landing = smooth((age - 60) / 14);
                    // Families 0 to 3 form the fireball. Its radius grows from .3 to 2.8 with
                    // `growth`, and the square root of `seedA` spreads points evenly over the disc
                    // instead of crowding the centre.
                    if (family < 4) {
                        double ball = (.3 + 2.5 * growth) * Math.sqrt(seedA);
                        double ballAngle = angle + age * .048;
                        // The ball starts about 12.5 up and reaches .5 as `fall` goes from 0 at
                        // age 40 to 1 at age 60.
                        double ballY = 12 * (1 - fall) + .5 + Math.sin(seedB * Math.PI * 2) * ball;
                        point = new MagicParticleField.Point(Math.cos(ballAngle) * ball, ballY, Math.sin(ballAngle) * ball);
                        sprite = family == 3 ? MagicParticleField.Sprite.ASH : MagicParticleField.Sprite.FLAME;
                        material = .7 + .75 * seedA;
                        height = material * 2;
                        // The fireball fades out between ages 65 and 89, after it has landed.
                        impactAlpha *= 1 - smooth((age - 65) / 24);
                    } else {
                        // `wave` restarts every 44 age units from age 60. `fract` also wraps
                        // negative values, so `wave` is defined before the impact.
                        double wave = fract((age - 60) / 44 + seedA * .23);
                        double spread = radius * Math.sqrt(seedA) * (.45 + .55 * landing);
                        // Family 4 rides the expanding ring, while the other ground families stay
                        // scattered inside a disc that widens on landing.
                        if (family == 4) spread = radius * wave;
                        point = new MagicParticleField.Point(Math.cos(angle) * spread,
                                .1 + pop * (family == 6 ? 3 : .9), Math.sin(angle) * spread);
                        sprite = family == 4 ? MagicParticleField.Sprite.FLAME :
                                family == 6 ? MagicParticleField.Sprite.WISP : MagicParticleField.Sprite.EMBER;
                        material = family == 6 ? 1.4 : .6;
                        height = family == 6 ? 1.9 : 1.3;
                        // `landing` stays 0 until age 60, so ground flames stay hidden until the
                        // ball arrives.
                        impactAlpha *= landing;
                        if (family == 4) {
                            height = .85;
                            // The ring flames fade at the start and end of each wave, because
                            // sin(wave·π) is 0 at both ends.
                            impactAlpha *= Math.sin(wave * Math.PI);
                        }
                    }
                    color = palette(shape, family);
                }
                case "abyssal_deluge" -> {
                    // Front de vague qui balaie la zone le long de l'axe X.
                    double march = fract((age - 40) / 70), front = (march * 2 - 1) * radius;
                    if (family < 5) {
                        // `lift` stays within about ±.475π, so cos(lift) stays positive and the
                        // foam never dips below height .15.
                        double lift = (seedB - .5) * Math.PI * .95;
                        double waveX = front + Math.sin(lift) * (1.1 + growth);
                        // `left` spreads the wave across Z. Foam height follows sin(seedA·π), so
                        // it is tallest in the middle of the width.
                        double left = (seedA * 2 - 1) * radius, foam = Math.sin(seedA * Math.PI) * (2.2 + growth * 1.8);
                        point = new MagicParticleField.Point(waveX, .15 + Math.cos(lift) * foam, left);
                        sprite = family < 2 ? MagicParticleField.Sprite.RIPPLE : family == 4 ? MagicParticleField.Sprite.WISP : MagicParticleField.Sprite.MOTE;
                        material = 1.1;
                        height = 1.4;
                        // The wave is invisible before the impact and at the start and end of each
                        // sweep.
                        impactAlpha *= impact * Math.sin(Math.PI * march);
                    } else {
                        // Remous dispersés sur toute la zone.
                        double streamX = (seedA * 2 - 1) * radius, streamZ = (seedB * 2 - 1) * radius;
                        point = new MagicParticleField.Point(streamX, .20 + (1 - pulse) * 2.1, streamZ);
                        sprite = family == 7 ? MagicParticleField.Sprite.WISP : MagicParticleField.Sprite.RIPPLE;
                        material = family == 7 ? 1.8 : .34;
                        height = material * 1.2;
                        impactAlpha *= pop * (.40 + .60 * growth);
                    }
                    color = palette(shape, family);
                }
                case "cataclysm_eye" -> {
                    // The vortex grows from 3 to 13 tall with `growth`, and `pulse` carries each
                    // particle upward along it.
                    double vortexHeight = pulse * (3 + 10 * growth);
                    // The cone widens from .44 to .86 of the radius as particles rise, with a
                    // small three-lobed wobble.
                    double cone = radius * (.44 + .42 * pulse) + .35 * Math.sin(angle * 3);
                    // Higher families spin faster, so the layers of the vortex turn at different
                    // speeds.
                    double swirl = angle + age * (.13 + .04 * family) + pulse * 8;
                    point = new MagicParticleField.Point(Math.cos(swirl) * cone, vortexHeight, Math.sin(swirl) * cone);
                    sprite = family < 3 ? MagicParticleField.Sprite.WISP : family == 3 ? MagicParticleField.Sprite.LEAF :
                            family == 4 ? MagicParticleField.Sprite.ASH : MagicParticleField.Sprite.FILAMENT;
                    if (family < 3) {
                        material = 1.4;
                        height = 2.3;
                    } else {
                        material = .42;
                        height = 1.2;
                    }
                    impactAlpha *= pop * growth;
                    color = palette(shape, family);
                }
                case "world_heart" -> {
                    // Cracks use `i % 9` rather than `family`, giving nine evenly spaced spokes.
                    // `ruptureAge` loops every 80 age units from age 40.
                    double ruptureAge = fract((age - 40) / 80), spoke = (i % 9) * Math.PI * 2 / 9;
                    // Cracks (families 0 to 2) are placed randomly along their spoke. Debris rides
                    // a ring that expands from .34 to .96 of the radius.
                    double blastRadius = family < 3 ? radius * (.10 + .84 * seedA) : radius * (.34 + .62 * ruptureAge);
                    double blastAngle = family < 3 ? spoke + .04 * Math.sin(seedA * 29) : angle;
                    double rise = Math.sin(Math.PI * pulse) * (family > 4 ? 4.2 : 1.6) * growth;
                    point = new MagicParticleField.Point(Math.cos(blastAngle) * blastRadius, family < 3 ? .06 : rise, Math.sin(blastAngle) * blastRadius);
                    horizontal = family < 3;
                    sprite = family < 3 ? MagicParticleField.Sprite.FRACTURE :
                            family < 6 ? MagicParticleField.Sprite.STONE : MagicParticleField.Sprite.ASH;
                    material = family < 3 ? .20 : family < 6 ? .55 : 1.2;
                    height = family < 3 ? 1.7 : material * 1.4;
                    // Ground cracks appear with `growth`, while debris also waits for the impact
                    // and pulses.
                    impactAlpha *= (family < 3 ? growth : impact * pop);
                    // The crack sprite's rotation is derived from its spoke angle, so each crack
                    // turns with its spoke.
                    rotation = family < 3 ? Math.PI / 2 - blastAngle : angle;
                    color = palette(shape, family);
                }
                case "dawn_judgment" -> {
                    if (family < 3) {
                        // pick sweeps one full turn, so each ring has its points spread over
                        // the circle.
                        double halo = pick * Math.PI * 2, ring = radius * (family == 0 ? .9 : family == 1 ? .73 : .56);
                        point = new MagicParticleField.Point(Math.cos(halo) * ring, 9.2 + .16 * Math.sin(halo * 6), Math.sin(halo) * ring);
                        horizontal = true;
                        sprite = family == 0 ? MagicParticleField.Sprite.RUNE : MagicParticleField.Sprite.STAR;
                        material = .42;
                        height = .58;
                        impactAlpha *= growth * (.65 + .30 * Math.sin(age * .06 + seedA));
                    } else if (family < 6) {
                        // `i % 7` spreads the light shafts over seven fixed angles. Shaft 0 stays
                        // near the centre, and the rest sit at .63 of the radius.
                        int ray = i % 7;
                        double lightAngle = ray * Math.PI * 2 / 7, lightRadius = radius * (ray == 0 ? .12 : .63);
                        // Particles descend from 8.8 toward the ground as `pulse` advances. The
                        // upward direction keeps each filament sprite vertical.
                        point = new MagicParticleField.Point(Math.cos(lightAngle) * lightRadius, (1 - pulse) * 8.8, Math.sin(lightAngle) * lightRadius);
                        direction = new MagicParticleField.Point(0, 1, 0);
                        sprite = MagicParticleField.Sprite.FILAMENT;
                        material = .28;
                        height = 2;
                        impactAlpha *= impact * pop;
                    } else {
                        // Ground stars fill a disc evenly, again through the square root of
                        // `seedA`.
                        point = new MagicParticleField.Point(Math.cos(angle) * radius * Math.sqrt(seedA), .12 + pulse * .8, Math.sin(angle) * radius * Math.sqrt(seedA));
                        sprite = MagicParticleField.Sprite.STAR;
                        material = .38;
                        height = .45;
                        impactAlpha *= impact * pop;
                    }
                    color = palette(shape, family);
                }
                case "absolute_eclipse" -> {
                    // Absorption en spirale vers le centre.
                    double sourceRadius = radius * (1 - pulse) * (.3 + .7 * seedA);
                    double swirl = angle + pulse * 2.7;
                    point = new MagicParticleField.Point(Math.cos(swirl) * sourceRadius, .12 + pop * (family < 4 ? .5 : 2.4),
                            Math.sin(swirl) * sourceRadius);
                    sprite = family < 4 ? MagicParticleField.Sprite.WISP :
                            family < 6 ? MagicParticleField.Sprite.FRACTURE : MagicParticleField.Sprite.STAR;
                    material = family < 4 ? 1.65 : .30;
                    height = family < 4 ? 1.1 : 1.7;
                    // The dark wisps lie flat and counter-rotate with the spiral, at a fixed
                    // reduced alpha.
                    if (family < 4) {
                        horizontal = true;
                        rotation = -swirl;
                        impactAlpha *= .58;
                    } else {
                        impactAlpha *= pop;
                    }
                    impactAlpha *= growth;
                    color = palette(shape, family);
                }
                default -> {
                    // Tempête de givre : flocons, voile bleuté et glace au sol.
                    double slowWind = age * .037 + seedA * Math.PI * 2;
                    if (family < 5) {
                        // Flakes fill a square of side 2·radius and fall from height 6 to the
                        // ground over each pulse, drifting slowly in Z.
                        point = new MagicParticleField.Point((seedA * 2 - 1) * radius + (pulse - .5) * 1.8, (1 - pulse) * 6, (seedB * 2 - 1) * radius + Math.sin(slowWind) * .45);
                        // Only the two ice families get a slanted downward direction. The stars
                        // have no direction.
                        direction = family < 2 ? new MagicParticleField.Point(.3, -1, .08) : null;
                        sprite = family < 2 ? MagicParticleField.Sprite.ICE : MagicParticleField.Sprite.STAR;
                        material = family < 2 ? .36 : .22;
                        height = family < 2 ? 1 : .35;
                    } else if (family < 7) {
                        // Families 5 and 6 form a mist ring that turns with age.
                        double mist = radius * (.35 + .6 * seedA), mistAngle = angle + age * .12;
                        point = new MagicParticleField.Point(Math.cos(mistAngle) * mist, .8 + pulse * 3.5, Math.sin(mistAngle) * mist);
                        sprite = MagicParticleField.Sprite.WISP;
                        material = 1.65;
                        height = .75;
                        impactAlpha *= .58;
                    } else {
                        // Family 7 lays ice flat just above the ground.
                        point = new MagicParticleField.Point((seedA * 2 - 1) * radius, .035, (seedB * 2 - 1) * radius);
                        sprite = MagicParticleField.Sprite.ICE;
                        horizontal = true;
                        material = .55;
                        height = .85;
                    }
                    impactAlpha *= pop;
                    // This branch sets its colours directly instead of calling `palette`.
                    color = family < 2 ? 0xb9eeff : family < 5 ? 0xeffaff : 0x8abbcd;
                }
            }
            // Alpha is capped at .95, giving at most 242. For example, an `impactAlpha` of .5
            // gives 127.
            int alpha = (int) (255 * clamp(impactAlpha, 0, .95));
            // Nearly invisible or non-finite particles are dropped and not counted as emitted.
            if (alpha < 2 || !MagicParticleField.finite(point)) continue;
            // Sizes are clamped to safe ranges, and the alpha byte is packed above the 24-bit
            // colour.
            sink.particle(new MagicParticleField.Particle(point, sprite, clamp(material, .04, 3.5), clamp(height, .04, 6),
                    rotation, (alpha << 24) | color, true, family, i, horizontal, direction));
            emitted++;
        }
        return emitted;
    }

    public static boolean isArea(String shape) {
        // The null check is needed because immutable `Set.of` sets throw on `contains(null)`.
        return shape != null && AREAS.contains(shape);
    }

    /**
     * Returns an empty string for a null or unmapped id, and `handles` treats that as "not ours".
     */
    public static String spellShape(String id) {
        if (id == null) return "";
        return switch (id) {
            case "ether_faille_realite" -> "reality_rift";
            case "cataclysme_ardent" -> "cataclysm_fire";
            case "deluge_abyssal" -> "abyssal_deluge";
            case "oeil_du_cataclysme" -> "cataclysm_eye";
            case "coeur_du_monde" -> "world_heart";
            case "jugement_de_l_aube" -> "dawn_judgment";
            case "eclipse_absolue" -> "absolute_eclipse";
            default -> "";
        };
    }

    /**
     * A frame is handled if its shape is a known area, or if it is a cast or release of a spell
     * with a mapped shape.
     */
    public static boolean handles(MagicParticleField.Frame frame) {
        return isArea(frame.shape()) || (("cast".equals(frame.shape()) || "release".equals(frame.shape()))
                && !spellShape(frame.spellId()).isEmpty());
    }

    /**
     * "ice_storm" has no case of its own in `sample` and is drawn by the default branch.
     * "reality_rift" appears only through cast frames.
     */
    private static final Set<String> AREAS = Set.of("cataclysm_fire", "abyssal_deluge", "cataclysm_eye",
            "world_heart", "dawn_judgment", "absolute_eclipse", "ice_storm");

    /**
     * The sprite depends only on the shape and is used for non-rune cast particles.
     */
    private static MagicParticleField.Sprite material(String shape, int family) {
        return switch (shape) {
            case "cataclysm_fire" -> MagicParticleField.Sprite.EMBER;
            case "abyssal_deluge" -> MagicParticleField.Sprite.RIPPLE;
            case "cataclysm_eye" -> MagicParticleField.Sprite.LEAF;
            case "world_heart" -> MagicParticleField.Sprite.STONE;
            case "absolute_eclipse", "reality_rift" -> MagicParticleField.Sprite.FRACTURE;
            default -> MagicParticleField.Sprite.STAR;
        };
    }

    /**
     * Returns a 24-bit colour with no alpha, and `sample` ORs the alpha byte on top. Colours vary
     * by family within each shape.
     */
    private static int palette(String shape, int family) {
        return switch (shape) {
            case "cataclysm_fire" -> family == 3 || family == 6 ? 0x5d342e :
                    family % 3 == 0 ? 0xffe29a : family % 3 == 1 ? 0xf26725 : 0xb62d1b;
            case "abyssal_deluge" -> family < 2 ? 0xe5faff : family < 5 ? 0x48b8e0 : 0x5c8cb0;
            case "cataclysm_eye" -> family < 3 ? 0xbdc9bd : family == 3 ? 0x97ae75 :
                    family == 4 ? 0x948577 : 0xd9d8ec;
            case "world_heart" -> family < 3 ? 0xdabc78 : family < 6 ? 0x9e927e : 0xae9a75;
            case "dawn_judgment" -> family < 3 ? 0xf6d87d : family < 6 ? 0xfff1cf : 0xe4e8af;
            case "absolute_eclipse" -> family < 4 ? 0x090811 : family < 6 ? 0x524273 : 0xa2a0b8;
            case "reality_rift" -> family % 2 == 0 ? 0xdddfea : 0x16121c;
            default -> 0xd4f1fa;
        };
    }

    /**
     * Mixes the seed and index with multiply and xor-shift steps. It keeps the top 53 bits and
     * scales them by 2⁻⁵³, so the result lies in [0, 1) and is deterministic for a given seed and
     * index.
     */
    private static double noise(long seed, int index) {
        long n = seed + index * -7046029254386353131L;
        n = (n ^ (n >>> 30)) * -4658895280553007687L;
        return ((n ^ (n >>> 27)) >>> 11) * 0x1.0p-53;
    }
    /**
     * Gives results in [0, 1) even for negatives. For example, fract(−.25) = .75, which is why the
     * cycles started at age 40 or 60 are already defined before then.
     */
    private static double fract(double value) { return value - Math.floor(value); }
    /**
     * Clamps to [0, 1], then applies 3x²−2x³. For example, smooth(.25) = .15625 and smooth(.5) =
     * .5.
     */
    private static double smooth(double value) { value = clamp(value, 0, 1); return value * value * (3 - 2 * value); }
    private static double clamp(double value, double min, double max) {
        // NaN and both infinities return the minimum, so even +Infinity clamps to the minimum
        // rather than the maximum.
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : min;
    }
}
