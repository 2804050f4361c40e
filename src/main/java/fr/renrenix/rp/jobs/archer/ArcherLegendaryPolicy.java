package fr.renrenix.rp.jobs.archer;

/** Conditions du passif légendaire Pluie de flèches. */
public final class ArcherLegendaryPolicy {
    public static final int RECOVERY_TICKS = 120;
    public static final double BOSS_HEALTH_THRESHOLD = 100.0D;

    private ArcherLegendaryPolicy() {}

    /** Un monstre est ordinaire s’il n’est ni joueur ni boss et que sa vie maximale est positive et sous le seuil. */
    public static boolean ordinary(boolean mob, boolean player, boolean boss, double maxHealth) {
        return mob && !player && !boss && Double.isFinite(maxHealth)
                && maxHealth > 0.0D && maxHealth < BOSS_HEALTH_THRESHOLD;
    }

    /**
     * A duel always deals 3. A non-ordinary target, or a maximum health that is not finite and
     * positive, takes 12. Otherwise damage is 6 × maximum health + 20, capped at 512: 10 gives 80,
     * and 82 or more hits the cap.
     */
    public static float skyfallDamage(boolean ordinary, boolean duel, float maximumHealth) {
        if (duel) return 3.0F;
        if (!ordinary || !Float.isFinite(maximumHealth) || maximumHealth <= 0.0F) return 12.0F;
        return Math.min(512.0F, maximumHealth * 6.0F + 20.0F);
    }
}
