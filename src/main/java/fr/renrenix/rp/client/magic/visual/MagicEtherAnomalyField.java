/*
 * Builds the particle clouds for the six ether area rituals and for the "cast" and "release"
 * frames of the spells that summon them. `handles` decides whether a frame belongs here. Area
 * frames come straight from the frame's shape, and spell frames need an "ether_" spell id naming
 * an area. `sample` then walks particle indices up to a budget limit and gives each a layer (`i %
 * 8`) and two hashed random values from the frame seed. From those it derives a looping cycle and
 * an envelope, then a shape-specific position, sprite, size and colour. It passes each visible,
 * finite particle to the sink and returns how many it sent. "horizon_brise" area frames are handed
 * over whole to `MagicHorizonField`.
 */
package fr.renrenix.rp.client.magic.visual;

import java.util.Set;

/** Rituels d'éther de zone : écho du cataclysme, réécriture du monde, point zéro, horizon brisé, extinction magique et mémoire du monde. */
public final class MagicEtherAnomalyField {
    private static final double TAU = Math.PI * 2.0;
    /**
     * Area shape names. `spellShape` accepts the same names after an "ether_" prefix.
     */
    private static final Set<String> AREAS = Set.of("echo_du_cataclysme", "reecriture_du_monde", "point_zero",
            "horizon_brise", "extinction_magique", "memoire_du_monde");
    /**
     * Indexed by echo wave number, 0 to 5, in the "echo_du_cataclysme" area branch, so it must
     * keep at least six entries. `ECHO_COLOR` at the same index is that wave's tint.
     */
    private static final MagicParticleField.Sprite[] ECHO_MATERIAL = {MagicParticleField.Sprite.FLAME,
            MagicParticleField.Sprite.ICE, MagicParticleField.Sprite.STONE, MagicParticleField.Sprite.FILAMENT,
            MagicParticleField.Sprite.STAR, MagicParticleField.Sprite.VOID};
    private static final int[] ECHO_COLOR = {0xFFAB59, 0xC3EFFF, 0xBBA27A, 0xBEDBEA, 0xFFF1C8, 0x302D3A};

    private MagicEtherAnomalyField() {}

    /**
     * A null shape is simply not an area, so callers may pass missing shapes.
     */
    public static boolean isArea(String shape) {
        return shape != null && AREAS.contains(shape);
    }

    /**
     * Strips the six-character "ether_" prefix only when the rest is an area name.
     * "ether_point_zero" gives "point_zero", while null, another prefix or an unknown suffix give
     * "". Callers treat the empty result as "no ether area spell".
     */
    public static String spellShape(String id) {
        return id != null && id.startsWith("ether_") && isArea(id.substring(6)) ? id.substring(6) : "";
    }

    /**
     * Accepts area frames, plus cast/release frames whose spell id resolves to an area. The frame
     * itself must be non-null.
     */
    public static boolean handles(MagicParticleField.Frame frame) {
        return isArea(frame.shape())
                || ("cast".equals(frame.shape()) || "release".equals(frame.shape())) && !spellShape(frame.spellId()).isEmpty();
    }

    /**
     * One wave per 60 age units after a 60-unit gathering phase, clamped to 0..5. Age 200 gives
     * (140 / 60) = 2.33, so wave 2. Any age below 120 gives 0, and from age 360 onward it stays 5.
     */
    public static int echoWave(double age) {
        return Math.max(0, Math.min(5, (int) ((age - 60.0) / 60.0)));
    }

    /**
     * "point_zero" swaps its growing core for an expanding collapse ring from this age on.
     */
    public static boolean singularityCollapsed(double age) {
        return age >= 240.0;
    }

    static int sample(MagicParticleField.Frame frame, int detail, int allowance, MagicParticleField.Sink sink) {
        // The effective cap is the lower of the caller's allowance and the budget for this shape
        // at this detail level. The return value can be smaller, because faint or non-finite
        // particles are skipped.
        int limit = Math.min(allowance, MagicParticleBudget.effectLimit(frame.shape(), detail));
        boolean preparation = "cast".equals(frame.shape()) || "release".equals(frame.shape());
        String shape = preparation ? spellShape(frame.spellId()) : frame.shape();
        // Only the area frame is delegated. A preparation frame for "horizon_brise" uses its own
        // case below. The raw allowance is passed because the delegate applies the same budget
        // minimum itself.
        if (!preparation && "horizon_brise".equals(shape)) {
            return MagicHorizonField.sample(frame, detail, allowance, sink);
        }
        double age = frame.age();
        double progress = frame.progress();
        // A non-finite radius falls back to 0.2 through `clamp`.
        double reach = clamp(frame.radius(), 0.2, 20.0);
        // Fades in over the first 8 age units and out over the last 6% of progress. At progress
        // 0.97, `smooth(0.5)` is 0.5, which halves the fade.
        double fade = smooth(age / 8.0) * (1.0 - smooth((progress - 0.94) / 0.06));
        int emitted = 0;
        for (int i = 0; i < limit; i++) {
            int layer = i % 8;
            double slot = (i + 0.5) / limit;
            // `jitter` and `offset` are deterministic per seed and index, so the same frame
            // reproduces the same layout on every call.
            double jitter = noise(frame.seed(), i);
            double offset = noise(frame.seed() + 127L, i);
            // Each particle loops with its own period of 38 to 70 age units, shifted by `offset`,
            // so particles do not pulse in unison.
            double cycle = fract(age / (38.0 + 32.0 * jitter) + offset);
            double angle = i * 2.3999632297;
            // Zero at both ends of a cycle and peaking mid-cycle. Multiplying alpha by it hides
            // the jump when `cycle` wraps.
            double envelope = Math.pow(Math.sin(Math.PI * cycle), 1.2);
            MagicParticleField.Point position;
            MagicParticleField.Point direction = null;
            MagicParticleField.Sprite sprite = MagicParticleField.Sprite.STAR;
            int rgb = layer % 3 == 0 ? 0x101012 : 0xDDDEE0;
            double width = 0.33 + 0.30 * jitter;
            double height = width;
            double rotation = angle;
            double alpha = fade * (0.58 + 0.40 * envelope);
            boolean horizontal = false;
            if (preparation) {
                // Casting builds up with progress, while releasing winds it back down.
                double charge = "release".equals(frame.shape()) ? 1.0 - progress : progress;
                // Particles drift inward as their cycle advances, within a radius that grows with
                // charge.
                double u = (1.0 - cycle) * (0.30 + 0.80 * charge);
                double y = 0.08 + cycle * 1.55;
                position = switch (shape) {
                    case "echo_du_cataclysme" -> new MagicParticleField.Point(Math.cos(angle) * u, y, Math.sin(angle) * u);
                    case "reecriture_du_monde" -> new MagicParticleField.Point(Math.sin(angle) * 0.60,
                            (1.0 - cycle) * 1.70, Math.cos(angle) * 0.40);
                    case "point_zero" -> new MagicParticleField.Point(Math.cos(angle) * u * 0.60,
                            1.20 + (offset - 0.5) * u, Math.sin(angle) * u * 0.60);
                    case "horizon_brise" -> new MagicParticleField.Point((layer % 2 == 0 ? -1 : 1)
                            * (0.28 + 0.35 * cycle), 0.10 + 1.60 * jitter, 0.25);
                    case "extinction_magique" -> new MagicParticleField.Point(Math.cos(angle) * u, 0.07,
                            Math.sin(angle) * u);
                    default -> new MagicParticleField.Point(Math.cos(angle) * 0.60,
                            0.15 + Math.sin(cycle * Math.PI) * 1.20, Math.sin(angle) * 0.60);
                };
                sprite = layer < 3 ? MagicParticleField.Sprite.GLYPH
                        : layer == 3 ? MagicParticleField.Sprite.FRACTURE : MagicParticleField.Sprite.FILAMENT;
                width = 0.14 + 0.18 * charge;
                height = layer < 3 ? width : width * 2.1;
                alpha *= envelope;
                // Layers 5 to 7 index the echo tables at 5, 0 and 1, so these particles take the
                // materials VOID, FLAME and ICE.
                if (shape.equals("echo_du_cataclysme") && layer > 4) {
                    sprite = ECHO_MATERIAL[layer % ECHO_MATERIAL.length];
                    rgb = ECHO_COLOR[layer % ECHO_COLOR.length];
                }
                if (shape.equals("extinction_magique")) {
                    horizontal = true;
                    rotation = -angle;
                }
            } else {
                switch (shape) {
                    case "echo_du_cataclysme" -> {
                        int wave = echoWave(age);
                        // Fraction of the way through the current 60-unit wave. At age 150, wave
                        // is 1 and phase is (150 - 60 - 60) / 60 = 0.5. After age 420, wave stays
                        // 5 and phase stays 1, so the `sin` factor below drives alpha to about
                        // zero and nothing passes the opacity check.
                        double phase = clamp((age - 60.0 - wave * 60) / 60.0, 0.0, 1.0);
                        // Before the first wave, glyphs and fractures converge inward and skip the
                        // wave setup.
                        if (age < 60.0) {
                            double d = reach * (1.0 - cycle) * (0.25 + 0.6 * jitter);
                            position = new MagicParticleField.Point(Math.cos(angle) * d, 0.15 + envelope * 1.2, Math.sin(angle) * d);
                            sprite = layer < 2 ? MagicParticleField.Sprite.GLYPH : MagicParticleField.Sprite.FRACTURE;
                            alpha *= envelope;
                            break;
                        }
                        double front = reach * smooth(phase);
                        // Layers 0 to 4 ride the expanding front ring. The rest scatter over the
                        // disc, and the square root spreads them evenly by area instead of
                        // crowding the centre.
                        double radius = layer < 5 ? front * (0.88 + 0.10 * jitter) : reach * Math.sqrt(jitter);
                        double theta = angle + (wave == 3 ? age * 0.11 : 0.0);
                        double y = switch (wave) {
                            case 0 -> 0.12 + envelope * 2.1;
                            case 1 -> (1.0 - cycle) * 2.5;
                            case 2 -> 0.10 + Math.sin(phase * Math.PI) * jitter * 2.2;
                            case 3 -> cycle * 4.0;
                            case 4 -> 0.20 + (1.0 - cycle) * 3.0;
                            default -> 0.10 + envelope * 1.3;
                        };
                        position = new MagicParticleField.Point(Math.cos(theta) * radius, y, Math.sin(theta) * radius);
                        // Layers below 6 show the current wave's material and colour. Layers 6 and
                        // 7 are fractures, one dark and one light.
                        sprite = layer < 6 ? ECHO_MATERIAL[wave] : MagicParticleField.Sprite.FRACTURE;
                        rgb = layer < 6 ? ECHO_COLOR[wave] : layer == 6 ? 0x070709 : 0xEEEEEF;
                        width = wave == 0 ? 0.62 : wave == 5 ? 1.35 : 0.47;
                        height = wave == 0 ? 1.80 : wave == 5 ? 1.50 : wave == 3 ? 2.00 : 0.85;
                        alpha *= Math.pow(Math.sin(Math.PI * phase), 0.60);
                        // During wave 2 the first three layers become flat fractures lying on the
                        // ground.
                        if (wave == 2 && layer < 3) {
                            horizontal = true;
                            sprite = MagicParticleField.Sprite.FRACTURE;
                            width = 0.25;
                            height = 1.30;
                            rotation = -angle;
                        }
                    }
                    case "reecriture_du_monde" -> {
                        // Thirteen evenly spaced columns, independent of the eight-layer split, so
                        // columns mix sprite types.
                        int column = i % 13;
                        double theta = column * TAU / 13.0;
                        double radius = reach * (0.32 + 0.50 * jitter);
                        // Makes each column bob with its own phase, so rising particles briefly
                        // sink back.
                        double reversal = Math.sin(age * 0.056 + column * 0.43);
                        double y = cycle * 3.70 + reversal * 0.30;
                        double displacement = layer % 2 == 0 ? 0.20 : -0.20;
                        position = new MagicParticleField.Point(Math.cos(theta) * radius + displacement,
                                0.20 + y, Math.sin(theta) * radius + Math.sin(age * 0.04 + offset * 11.0) * 0.22);
                        sprite = layer < 3 ? MagicParticleField.Sprite.GLYPH
                                : layer < 5 ? MagicParticleField.Sprite.STONE : MagicParticleField.Sprite.FILAMENT;
                        width = layer < 3 ? 0.44 : layer < 5 ? 0.27 : 0.16;
                        height = layer < 3 ? 0.55 : layer < 5 ? 0.39 : 1.8;
                        if (layer < 3) {
                            rotation = -age * 0.03 + column;
                        }
                        alpha *= envelope;
                        // During the first 40 age units the whole pattern is pulled toward the
                        // centre and dimmed while it unfolds.
                        if (age < 40.0) {
                            position = position.scale(smooth(age / 40.0));
                            alpha *= 0.65;
                        }
                    }
                    case "point_zero" -> {
                        // Core size grows between age 25 and age 205.
                        double growth = smooth((age - 25.0) / 180.0);
                        double core = 0.12 + 1.35 * growth;
                        if (!singularityCollapsed(age)) {
                            // Layers 0 and 1 form the core. The others spiral inward from the edge
                            // toward it.
                            double radius = layer < 2 ? core * Math.sqrt(jitter) : (1.0 - cycle) * reach * (0.4 + 0.6 * jitter);
                            double theta = angle + cycle * 5.6;
                            position = new MagicParticleField.Point(Math.cos(theta) * radius, 2.0 + (offset - 0.5) * radius * 0.45,
                                    Math.sin(theta) * radius);
                            sprite = layer < 2 ? MagicParticleField.Sprite.VOID
                                    : layer < 4 ? MagicParticleField.Sprite.FILAMENT
                                    : layer < 6 ? MagicParticleField.Sprite.ASH : MagicParticleField.Sprite.STAR;
                            width = layer < 2 ? 0.38 + core * 0.5 : layer < 4 ? 0.20 : 0.38;
                            height = layer < 2 ? width : layer < 4 ? 1.60 : 0.70;
                            rgb = layer < 2 ? 0x010103 : layer < 4 ? 0xC4C7D0 : 0x989BA5;
                            alpha *= layer < 2 ? 0.93 : envelope;
                            rotation = theta;
                        } else {
                            // Collapse ring expanding over 60 age units. Its alpha reaches zero
                            // again at age 300.
                            double wave = clamp((age - 240.0) / 60.0, 0.0, 1.0);
                            double radius = reach * smooth(wave);
                            position = new MagicParticleField.Point(Math.cos(angle) * radius,
                                    0.12 + Math.sin(wave * Math.PI) * (0.30 + jitter), Math.sin(angle) * radius);
                            sprite = layer < 3 ? MagicParticleField.Sprite.FRACTURE : MagicParticleField.Sprite.WISP;
                            width = layer < 3 ? 0.27 : 1.10;
                            height = layer < 3 ? 1.45 : 0.60;
                            horizontal = layer < 3;
                            rotation = -angle;
                            alpha *= Math.sin(Math.PI * wave);
                        }
                    }
                    case "extinction_magique" -> {
                        double formation = smooth(age / 40.0);
                        // Repeats every 75 age units once the 40-unit formation is over. Layers 0
                        // to 2 draw a ground ring that grows from the centre to the edge on each
                        // repeat.
                        double sweep = fract(Math.max(0.0, age - 40.0) / 75.0);
                        double radius = layer < 3 ? reach * smooth(sweep) : reach * (1.0 - cycle) * (0.22 + 0.76 * jitter);
                        double theta = angle + (layer < 3 ? 0.0 : -cycle * 0.90);
                        position = new MagicParticleField.Point(Math.cos(theta) * radius,
                                0.10 + (layer < 3 ? 0.10 : 1.80 * (1.0 - cycle)), Math.sin(theta) * radius);
                        sprite = layer < 3 ? MagicParticleField.Sprite.FRACTURE
                                : layer < 5 ? MagicParticleField.Sprite.GLYPH : MagicParticleField.Sprite.ASH;
                        horizontal = layer < 3;
                        width = layer < 3 ? 0.22 : layer < 5 ? 0.40 : 0.58;
                        height = layer < 3 ? 1.70 : width;
                        rotation = layer < 3 ? -theta : -age * 0.024;
                        alpha *= formation * (layer < 3 ? Math.sin(Math.PI * sweep) : envelope);
                        rgb = layer % 2 == 0 ? 0x08090B : 0xDBDDE1;
                    }
                    default -> {
                        // Three echoes of the same motion, each 0.13 of a cycle later, slightly
                        // offset in space and about 19% dimmer per step.
                        int echo = layer % 3;
                        double delay = echo * 0.13;
                        double phase = fract(age / 105.0 - delay);
                        double theta = angle - phase * 1.4;
                        double radius = reach * (0.18 + 0.63 * jitter);
                        position = new MagicParticleField.Point(Math.cos(theta) * radius + echo * 0.22, 0.20 + phase * 2.8,
                                Math.sin(theta) * radius - echo * 0.12);
                        sprite = layer < 3 ? MagicParticleField.Sprite.GLYPH
                                : layer < 6 ? MagicParticleField.Sprite.FILAMENT : MagicParticleField.Sprite.STAR;
                        width = layer < 3 ? 0.55 : 0.23;
                        height = layer < 3 ? 0.66 : layer < 6 ? 1.90 : 0.50;
                        alpha *= smooth(age / 60.0) * Math.pow(Math.sin(Math.PI * phase), 1.7) * (1.0 - echo * 0.19);
                        rotation = -phase * 0.55;
                        // From age 310 every particle joins a final ground ring over 50 age units.
                        // Alpha is rebuilt from `fade` alone, dropping the earlier multipliers.
                        if (age > 310.0) {
                            double wave = clamp((age - 310.0) / 50.0, 0.0, 1.0);
                            position = new MagicParticleField.Point(Math.cos(angle) * reach * wave, 0.10,
                                    Math.sin(angle) * reach * wave);
                            sprite = MagicParticleField.Sprite.FRACTURE;
                            horizontal = true;
                            width = 0.24;
                            height = 1.40;
                            rotation = -angle;
                            alpha = fade * Math.sin(Math.PI * wave);
                        }
                    }
                }
            }
            // Alpha is capped at 0.95, so opacity tops out at 242. The opacity goes in the top
            // byte above the 24-bit colour.
            int opacity = (int) (255.0 * clamp(alpha, 0.0, 0.95));
            // Near-invisible and non-finite particles are dropped without counting toward the
            // return value.
            if (opacity >= 2 && MagicParticleField.finite(position)) {
                sink.particle(new MagicParticleField.Particle(position, sprite, clamp(width, 0.06, 1.80),
                        clamp(height, 0.06, 2.40), rotation, (opacity << 24) | rgb, true, layer, i, horizontal, direction));
                emitted++;
            }
        }
        return emitted;
    }

    private static double noise(long seed, int i) {
        // Hashes seed and index into a value in [0, 1) from the top 53 bits of the mixed word.
        // Equal inputs always give the same value.
        long x = seed + i * -7046029254386353131L;
        x = (x ^ (x >>> 30)) * -4658895280553007687L;
        return ((x ^ (x >>> 27)) >>> 11) * 0x1.0p-53;
    }

    private static double fract(double n) {
        return n - Math.floor(n);
    }

    /**
     * Clamps to [0, 1], then eases with zero slope at both ends.
     */
    private static double smooth(double n) {
        n = clamp(n, 0.0, 1.0);
        return n * n * (3.0 - 2.0 * n);
    }

    /**
     * Non-finite input returns `min` instead of propagating NaN.
     */
    private static double clamp(double n, double min, double max) {
        return Double.isFinite(n) ? Math.max(min, Math.min(max, n)) : min;
    }
}
