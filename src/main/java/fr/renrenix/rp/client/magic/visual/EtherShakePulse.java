/*
 * Keeps one camera impulse per release id and turns the strongest into a yaw/pitch offset.
 * trigger() records each id once in seen. If shaking is enabled and strong enough, it stores an
 * Impulse holding start time, duration, strength and a phase seed taken from the id. sample()
 * prunes expired entries, scores each impulse by envelope times strength times distance
 * attenuation, and drives two summed sine waves per axis from the winner. Times are
 * caller-supplied milliseconds; prune() also drops entries that start after now, so now must not
 * go backwards.
 */
package fr.renrenix.rp.client.magic.visual;

/** Pulse ether local, borne et attenue cote client pour les impacts distants. */
public final class EtherShakePulse {
    /**
     * Default impulse length, 15 s.
     */
    public static final long DURATION_MILLIS = 15_000L;
    /**
     * Upper bound on any duration; trigger, authoritativeDuration and envelope reject larger
     * values.
     */
    public static final long MAX_DURATION_MILLIS = 120_000L;
    /**
     * Distance at which attenuation reaches its floor.
     */
    public static final double NEAR_DISTANCE = 100D;
    /**
     * Floor of attenuation, and the flat factor used for another dimension.
     */
    public static final double DISTANT_STRENGTH = 0.20D;
    /**
     * Peak yaw and pitch, reached when the envelope is 1 and the wave term is ±1.
     */
    public static final double MAX_YAW = 1.40D;
    public static final double MAX_PITCH = 0.88D;
    /**
     * Cap on remembered ids; past it, the oldest id and its impulse are evicted.
     */
    static final int MAX_REMEMBERED_RELEASES = 256;

    /**
     * Maps a release id to when it was first seen, which blocks retriggering for 240 s
     * (MAX_DURATION_MILLIS + 120 s). Insertion order makes the first key the oldest.
     */
    private final java.util.LinkedHashMap<java.util.UUID, Long> seen = new java.util.LinkedHashMap<>();
    private final java.util.LinkedHashMap<java.util.UUID, Impulse> impulses = new java.util.LinkedHashMap<>();
    /**
     * seed is a phase offset in [0, 2π).
     */
    private record Impulse(long started, long duration, double strength, double seed) { }
    public record Offset(float yaw, float pitch) {
        public static final Offset ZERO = new Offset(0F, 0F);
    }

    /** @return true lorsque cette release a cree un nouvel impulse. */
    public boolean trigger(java.util.UUID release, long now, double distance,
                           int rank, int quality, boolean enabled, double effectStrength) {
        return trigger(release, now, distance, rank, quality, enabled,
                effectStrength, DURATION_MILLIS);
    }

    /**
     * Returns false for invalid input, a duplicate id, or a disabled or too weak trigger. The id
     * is marked seen before the enabled check, so a disabled trigger still uses it up.
     */
    public boolean trigger(java.util.UUID release, long now, double distance,
                           int rank, int quality, boolean enabled,
                           double effectStrength, long duration) {
        if (release == null || now < 0L || duration < 1L
                || duration > MAX_DURATION_MILLIS) return false;
        // Pruning first lets an id that expired from seen be accepted again.
        prune(now);
        if (seen.putIfAbsent(release, now) != null) return false;
        while (seen.size() > MAX_REMEMBERED_RELEASES) {
            java.util.UUID oldest = seen.keySet().iterator().next();
            seen.remove(oldest);
            impulses.remove(oldest);
        }
        // attenuation never drops below 0.20 for a valid distance, so this rejects only NaN,
        // infinite or negative distances.
        if (!enabled || !Double.isFinite(effectStrength)
                || effectStrength <= 0D || attenuation(distance) <= 0D) return false;
        // Rank is clamped to 0..4, giving a weight of 0.6..1.0, and quality is clamped to 0..2,
        // giving 0.5, 0.75 or 1.0. For example, rank 2 and quality 1 give 0.8 × 0.75 = 0.6, and
        // effectStrength 0.5 stores 0.3.
        double rankWeight = 0.6D + Math.max(0, Math.min(4, rank)) * 0.1D;
        double intensity = rankWeight * switch (Math.max(0, Math.min(2, quality))) {
            case 0 -> 0.50D;
            case 1 -> 0.75D;
            default -> 1.0D;
        };
        // The low 16 bits of the UUID, scaled into [0, 2π), give each release its own phase that
        // is the same every time.
        double seed = ((release.getLeastSignificantBits() & 0xFFFFL) / 65536D) * Math.PI * 2D;
        impulses.put(release, new Impulse(now, duration,
                intensity * Math.min(1D, effectStrength), seed));
        return true;
    }

    /** Applique une duree publiee par le serveur a un impulse local existant. */
    public void authoritativeDuration(java.util.UUID release, long duration) {
        if (duration < 1L || duration > MAX_DURATION_MILLIS) return;
        Impulse old = impulses.get(release);
        if (old != null) {
            impulses.put(release, new Impulse(old.started, duration,
                    old.strength, old.seed));
        }
    }

    /**
     * Uses one distance for every impulse.
     */
    public Offset sample(long now, boolean enabled, double distance) {
        return sample(now, enabled, ignored -> distance);
    }

    /** Selectionne de facon deterministe le pulse ayant le plus fort effet final. */
    public Offset sample(long now, boolean enabled,
                         java.util.function.ToDoubleFunction<java.util.UUID> distances) {
        // A negative now or a null function discards impulses. When disabled, the method prunes
        // and returns zero but keeps the impulses. The strict > keeps the earliest inserted
        // impulse on a tie.
        if (now < 0L || distances == null) {
            suppress();
            return Offset.ZERO;
        }
        prune(now);
        if (!enabled) return Offset.ZERO;
        Impulse selected = null;
        double envelope = 0D;
        for (var entry : impulses.entrySet()) {
            Impulse impulse = entry.getValue();
            double candidate = envelope(now - impulse.started, impulse.duration) * impulse.strength
                    * attenuation(distances.applyAsDouble(entry.getKey()));
            if (candidate > envelope) { selected = impulse; envelope = candidate; }
        }
        if (selected == null) return Offset.ZERO;
        // Each axis adds two detuned sines, divided by 1.35 or 1.30 to stay within ±1. Elapsed is
        // in ms, so 0.034 rad/ms gives a main yaw period of about 185 ms.
        double elapsed = now - selected.started;
        double seed = selected.seed;
        double x = (Math.sin(seed + elapsed * 0.034D)
                + 0.35D * Math.sin(seed * 1.7D + elapsed * 0.063D)) / 1.35D;
        double y = (Math.sin(seed * 0.7D + elapsed * 0.042D)
                + 0.30D * Math.sin(seed + elapsed * 0.081D)) / 1.30D;
        return new Offset((float) (x * MAX_YAW * envelope),
                (float) (y * MAX_PITCH * envelope));
    }

    /** Courbe d'attaque et de declin du pulse. */
    public static double envelope(long elapsed, long duration) {
        // Zero outside (0, duration). The attack smoothsteps over 180 ms and the decay over the
        // last min(1200 ms, 20 % of duration). For example, with 15000 ms at elapsed 14400, decay
        // is smooth(0.5) = 0.5.
        if (duration < 1L || duration > MAX_DURATION_MILLIS
                || elapsed <= 0L || elapsed >= duration) return 0D;
        double attack = smooth(elapsed / 180D);
        double decay = smooth((duration - elapsed)
                / Math.min(1_200D, duration * 0.20D));
        return attack * decay;
    }

    private void prune(long now) {
        // Removes impulses that have finished or start in the future; seen ids expire after 240 s.
        impulses.entrySet().removeIf(entry -> now < entry.getValue().started
                || now - entry.getValue().started >= entry.getValue().duration);
        seen.entrySet().removeIf(entry -> now < entry.getValue()
                || now - entry.getValue() >= MAX_DURATION_MILLIS + 120_000L);
    }

    /**
     * Drops only impulses; seen ids stay, so those releases cannot restart.
     */
    public void suppress() {
        impulses.clear();
    }

    public void clear() {
        suppress();
        seen.clear();
    }

    public boolean active(long now) {
        // Prunes before answering, so expired impulses do not count.
        prune(now);
        return !impulses.isEmpty();
    }

    public boolean contains(java.util.UUID release) {
        return impulses.containsKey(release);
    }

    int rememberedReleases() {
        return seen.size();
    }

    /**
     * Same-dimension distances attenuate normally; another dimension gives a flat 0.20.
     */
    public static double worldAttenuation(double distance, boolean sameDimension) {
        return sameDimension ? attenuation(distance) : DISTANT_STRENGTH;
    }

    static double attenuation(double distance) {
        // For a valid distance the result is 0.20 + 0.80 × (1 − d/100)^0.7, held at 0.20 from d =
        // 100 on. For example, d = 50 gives about 0.69.
        if (!Double.isFinite(distance) || distance < 0D) return 0D;
        double nearFactor = Math.pow(Math.max(0D, 1D - distance / NEAR_DISTANCE), 0.70D);
        return DISTANT_STRENGTH + (1D - DISTANT_STRENGTH) * nearFactor;
    }

    private static double smooth(double value) {
        // Smoothstep 3x² − 2x³ on a value clamped to [0, 1].
        double x = Math.max(0D, Math.min(1D, value));
        return x * x * (3D - 2D * x);
    }
}
