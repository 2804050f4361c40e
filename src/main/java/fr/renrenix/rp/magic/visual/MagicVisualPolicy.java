/*
 * Turns raw spell visual parameters into bounded values for rendering: whitelisted shape names, a
 * particle profile chosen by keyword, clamped lifetimes, radii, speeds and ranges, and
 * distance-based detail levels. Every method is static and stateless. Most numeric inputs pass
 * through finiteClamp, so NaN or infinite values fall back to a default instead of propagating.
 * The two rift shapes and the ether anomaly shapes get larger radii, and the rifts also get a
 * longer render distance.
 */
package fr.renrenix.rp.magic.visual;

import java.util.Locale;
import java.util.Set;

public final class MagicVisualPolicy {
    public static final int MAX_LIFETIME = 600;
    public static final int RELEASE_TICKS = 6;
    public static final double MAX_DISTANCE = 96.0D;
    public static final double TEMPORAL_RIFT_DISTANCE = 512.0D;
    private static final Set<String> SHAPES = Set.of(
            "projectile", "cast", "release", "burst", "beam", "wall", "zone", "fissure",
            "ward", "light", "phase", "mend", "temporal_rift", "reality_rift", "void_lightning",
            "ice_storm", "cataclysm_fire", "abyssal_deluge", "cataclysm_eye",
            "world_heart", "dawn_judgment", "absolute_eclipse",
            "echo_du_cataclysme", "reecriture_du_monde", "point_zero",
            "horizon_brise", "extinction_magique", "memoire_du_monde"
    );
    /**
     * A subset of SHAPES that raises the radius cap to 20 in radius(double, String).
     */
    private static final Set<String> ETHER_ANOMALIES = Set.of(
            "echo_du_cataclysme", "reecriture_du_monde", "point_zero",
            "horizon_brise", "extinction_magique", "memoire_du_monde"
    );

    private MagicVisualPolicy() {
    }

    public static String shape(String value) {
        // Unknown and null shape names fall back to "burst".
        return value != null && SHAPES.contains(value) ? value : "burst";
    }

    public static String profile(String visual, String school) {
        // Keywords are matched as substrings of the visual id and school together, and the first
        // matching branch wins. For example, "fire_lightning" yields "lightning" because lightning
        // is tested before fire.
        String id = (visual == null ? "" : visual).toLowerCase(Locale.ROOT);
        String family = id + " " + (school == null ? "" : school).toLowerCase(Locale.ROOT);
        if (has(family, "ether", "éther", "aether", "fracture", "fissure")) return "aether";
        if (has(family, "lightning", "foudre", "electric", "éclair")) return "lightning";
        if (has(family, "ice", "glace", "givre", "frost")) return "ice";
        if (has(family, "fire", "feu", "flame", "flamme")) return "fire";
        // Only the visual id, not the school, decides the "_mist" variant.
        if (has(family, "water", "eau", "aqua")) return id.endsWith("_mist") ? "water_mist" : "water";
        if (has(family, "earth", "terre", "stone", "rock")) return "earth";
        if (has(family, "dark", "tenebres", "ténèbres", "shadow", "ombre")) return id.endsWith("_mist") ? "dark_mist" : "dark";
        if (has(family, "light", "lumiere", "lumière", "heal", "guerison")) return "light";
        if (has(family, "air", "wind", "vent")) return "air";
        return "light";
    }

    private static boolean has(String source, String... values) {
        for (String value : values) {
            if (source.contains(value)) return true;
        }
        return false;
    }

    public static int lifetime(int ticks) {
        // Clamps to 2..600, so 0 becomes 2 and 1000 becomes 600; progress() relies on this to
        // avoid dividing by zero.
        return Math.max(2, Math.min(MAX_LIFETIME, ticks));
    }

    public static double radius(double radius) {
        return finiteClamp(radius, 0.15D, 12.0D, 1.0D);
    }

    /**
     * Non-finite radii become 1.0. The cap is 24 for the two rift shapes, 20 for ether anomalies
     * and 12 otherwise.
     */
    public static double radius(double radius, String shape) {
        return finiteClamp(radius, 0.15D,
                celestialRift(shape) ? 24.0D : etherAnomaly(shape) ? 20.0D : 12.0D, 1.0D);
    }

    public static double speed(double speed) {
        return finiteClamp(speed, 0.05D, 3.5D, 0.8D);
    }

    public static double range(double range) {
        return finiteClamp(range, 1.0D, 96.0D, 24.0D);
    }

    public static double progress(long now, long started, int lifetime, float partial) {
        // Elapsed ticks plus the partial tick, over the clamped lifetime, clamped to 0..1. Started
        // 100, now 105, partial 0.5, lifetime 20 gives 5.5 / 20 = 0.275.
        return Math.max(0.0D, Math.min(1.0D, ((double) now - started + partial) / lifetime(lifetime)));
    }

    public static int detail(double squaredDistance, int quality) {
        return detail(squaredDistance, quality, "burst");
    }

    public static int detail(double squaredDistance, int quality, String shape) {
        // -1 means the effect is not drawn at all.
        if (!withinRenderDistance(squaredDistance, shape)) return -1;
        int allowed = Math.max(0, Math.min(2, quality));
        // 2304 is 48² and 576 is 24²: beyond 48 the detail is 0, between 24 and 48 it is at most
        // 1, and nearer it is the clamped quality.
        if (squaredDistance > 2304.0D) return 0;
        if (squaredDistance > 576.0D) return Math.min(1, allowed);
        return allowed;
    }

    public static boolean withinRenderDistance(double squaredDistance) {
        return withinRenderDistance(squaredDistance, "burst");
    }

    public static boolean withinRenderDistance(double squaredDistance, String shape) {
        // Both rift shapes use the 512 limit; every other shape uses 96, so squared distances up
        // to 262144 or 9216 pass. NaN and negative values never pass.
        double limit = celestialRift(shape) ? TEMPORAL_RIFT_DISTANCE : MAX_DISTANCE;
        return Double.isFinite(squaredDistance) && squaredDistance >= 0.0D
                && squaredDistance <= limit * limit;
    }

    public static boolean celestialRift(String shape) {
        return "temporal_rift".equals(shape) || "reality_rift".equals(shape);
    }

    public static boolean etherAnomaly(String shape) {
        return shape != null && ETHER_ANOMALIES.contains(shape);
    }

    public static boolean useMinimalGeometry(int alreadyInBucket, int quality, boolean projectile) {
        // The budget is 12 for projectiles or 4 otherwise, times the clamped quality plus one. For
        // example, a projectile at quality 2 gets 36, and anything else at quality 0 gets 4.
        int budget = (projectile ? 12 : 4) * (Math.max(0, Math.min(2, quality)) + 1);
        return Math.max(0, alreadyInBucket) >= budget;
    }

    public static boolean extrapolate(int currentAge, int lastAuthoritativeAge) {
        // Subtracting in long keeps extreme ages from overflowing int.
        long elapsed = (long) currentAge - lastAuthoritativeAge;
        // Extrapolates only when the current age is 1 or 2 past the last authoritative age.
        return elapsed > 0L && elapsed <= 2L;
    }

    public static double travelStep(double speed, double travelled, double maximumRange) {
        if (!Double.isFinite(speed) || !Double.isFinite(travelled) || !Double.isFinite(maximumRange)
                || speed <= 0.0D || travelled < 0.0D || maximumRange <= 0.0D) return 0.0D;
        // The step is cut to the range still left. Speed 0.8 with 23.5 of 24 travelled gives 0.5,
        // and invalid or non-positive inputs give 0.
        return Math.min(speed, Math.max(0.0D, maximumRange - travelled));
    }

    private static double finiteClamp(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }
}
