package fr.renrenix.rp.jobs.shaman;

import fr.renrenix.rp.config.RenrenixConfig;

/**
 * Limites et calculs purs des esprits chamaniques. Les seuils de maîtrise modulent la vitalité,
 * la puissance et le nombre d'esprits actifs, plafonné à trois.
 */
public final class ShamanSpiritPolicy {
    /** Nombre maximal d'esprits actifs, quelle que soit la configuration. */
    public static final int ABSOLUTE_ACTIVE_LIMIT = 3;
    /** Plage de maîtrise acceptée. */
    public static final int MIN_MASTERY = 1;
    public static final int MAX_MASTERY = 20;

    private ShamanSpiritPolicy() {
    }

    /**
     * Applique la limite configurable sans jamais dépasser la limite technique.
     */
    public static int activeLimit(int mastery, RenrenixConfig.ShamanSpiritSettings settings) {
        // The result is the smallest of the threshold limit, the configured limit and 3. For
        // example, mastery 12 with thresholds 5 and 15 gives 2.
        RenrenixConfig.ShamanSpiritSettings safe = safe(settings);
        int level = clampMastery(mastery);
        int limit = 1;
        if (level >= safe.secondSpiritMastery) {
            limit = 2;
        }
        if (level >= safe.thirdSpiritMastery) {
            limit = 3;
        }
        return Math.min(ABSOLUTE_ACTIVE_LIMIT, Math.min(safe.absoluteActiveLimit, limit));
    }

    /**
     * The arguments are ignored and the result is always MINOR. The ANCESTRAL branches below run
     * only when callers pass another form.
     */
    public static ShamanSpiritForm form(int mastery, RenrenixConfig.ShamanSpiritSettings settings) {
        // Forme unique : la maîtrise ne change pas la forme.
        return ShamanSpiritForm.MINOR;
    }

    /**
     * La vie progresse avec la maîtrise, bornée par la configuration ; la forme Ancestrale a sa propre valeur.
     */
    public static float maximumHealth(int mastery, ShamanSpiritForm form, RenrenixConfig.ShamanSpiritSettings settings) {
        RenrenixConfig.ShamanSpiritSettings safe = safe(settings);
        if (form == ShamanSpiritForm.ANCESTRAL) {
            return (float) safe.ancestralHealth;
        }
        int level = clampMastery(mastery);
        // Level 1 gets exactly baseHealth. For example, level 5 with base 20 and 2 per level gives
        // 28. The result is capped by maximumHealth and never below 1.
        double progression = (level - 1) * safe.healthPerMastery;
        return (float) Math.max(1.0, Math.min(safe.maximumHealth, safe.baseHealth + progression));
    }

    /**
     * La maîtrise fait progresser la puissance, calculée puis bornée hors forme Ancestrale.
     */
    public static float effectPower(int mastery, ShamanSpiritForm form, RenrenixConfig.ShamanSpiritSettings settings) {
        RenrenixConfig.ShamanSpiritSettings safe = safe(settings);
        if (form == ShamanSpiritForm.ANCESTRAL) {
            return (float) safe.ancestralPower;
        }
        int level = clampMastery(mastery);
        // Power is never negative, and the configured maximum caps it.
        return (float) Math.max(0.0, Math.min(safe.maximumPower,
                safe.basePower + (level - 1) * safe.powerPerMastery));
    }

    public static long deathCooldownUntil(long nowMillis, RenrenixConfig.ShamanSpiritSettings settings) {
        long seconds = safe(settings).deathCooldownSeconds;
        return saturatingAdd(nowMillis, seconds * 1000L);
    }

    public static long switchCooldownUntil(long nowMillis, RenrenixConfig.ShamanSpiritSettings settings) {
        long seconds = safe(settings).switchCooldownSeconds;
        return saturatingAdd(nowMillis, seconds * 1000L);
    }

    public static long remainingSeconds(long untilMillis, long nowMillis) {
        if (untilMillis <= nowMillis) {
            return 0L;
        }
        // This rounds up. For example, 1500 ms gives 2 and 1 ms gives 1, so a pending cooldown
        // never shows 0.
        return Math.max(1L, (untilMillis - nowMillis + 999L) / 1000L);
    }

    /**
     * Centralise les portes d'une action explicitement déclenchée par son propriétaire.
     */
    public static boolean isOwnerAction(boolean serverSide, boolean ownerMatches, boolean shamanJob,
                                        boolean sameWorld) {
        return serverSide && ownerMatches && shamanJob && sameWorld;
    }

    public static int clampMastery(int mastery) {
        return Math.max(MIN_MASTERY, Math.min(MAX_MASTERY, mastery));
    }

    /**
     * Null gets fresh defaults. Otherwise normalize runs on the caller's own instance, not a copy.
     */
    private static RenrenixConfig.ShamanSpiritSettings safe(RenrenixConfig.ShamanSpiritSettings settings) {
        RenrenixConfig.ShamanSpiritSettings value = settings == null
                ? new RenrenixConfig.ShamanSpiritSettings()
                : settings;
        value.normalize();
        return value;
    }

    private static long saturatingAdd(long left, long right) {
        // Sums that would pass Long.MAX_VALUE are pinned at Long.MAX_VALUE. Only a positive right
        // side is guarded.
        if (right > 0L && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }
}
