/*
 * Turns stored configuration into clamped Settings and rules on whether a player may enter content
 * recommended for a higher rank. decide checks, in order, null ranks, a zero gap, unconfigured
 * settings, a gap above the configured maximum, and then missing escorts. The Decision reports the
 * gap and the missing escort count. qualifiesAsEscort gives the rank test a caller can use when
 * counting eligibleEscortCount.
 */
package fr.renrenix.rp.guild;

/**
 * Décide l'accès à un contenu classé : écart de rang maximal configuré,
 * puis nombre d'escortes requises sur place.
 */
public final class RankedContentAccessPolicy {
    public static final int DEFAULT_MAX_RANK_GAP = 3;
    public static final int MAX_CONFIGURABLE_RANK_GAP = 4;
    public static final int MAX_REQUIRED_ESCORTS = 64;

    private RankedContentAccessPolicy() {
    }

    public static Settings settings(Integer storedMaxGap, int storedRequiredEscorts) {
        // A null stored gap marks the content as unconfigured. The gap is then 0, but the escort
        // count is still clamped.
        if (storedMaxGap == null) {
            return new Settings(false, 0, normalizeEscortCount(storedRequiredEscorts));
        }
        return new Settings(
            true,
            normalizeGap(storedMaxGap),
            normalizeEscortCount(storedRequiredEscorts)
        );
    }

    public static Decision decide(
        GuildRank playerRank,
        GuildRank recommendedRank,
        Settings configuredSettings,
        int eligibleEscortCount
    ) {
        if (playerRank == null || recommendedRank == null) {
            return new Decision(false, Denial.INVALID_RANK, 0, 0);
        }

        // A player ranked at or above the recommended rank gives a difference of 0 or less,
        // clamped to 0, so the player is allowed before the settings are read.
        int actualGap = Math.max(0, recommendedRank.level() - playerRank.level());
        if (actualGap == 0) {
            return new Decision(true, Denial.NONE, 0, 0);
        }

        // Null settings act as unconfigured, so any positive gap is refused with LEGACY_HARD_LOCK.
        Settings settings = configuredSettings == null ? settings(null, 0) : configuredSettings;
        if (!settings.configured()) {
            return new Decision(false, Denial.LEGACY_HARD_LOCK, actualGap, 0);
        }
        if (actualGap > settings.maxRankGap()) {
            return new Decision(false, Denial.GAP_TOO_LARGE, actualGap, 0);
        }

        // A negative escort count counts as 0. For example, requiredEscorts 3 with 1 eligible
        // escort gives missingEscorts 2.
        int missingEscorts = Math.max(
            0,
            settings.requiredEscorts() - Math.max(0, eligibleEscortCount)
        );
        if (missingEscorts > 0) {
            return new Decision(false, Denial.MISSING_ESCORTS, actualGap, missingEscorts);
        }
        return new Decision(true, Denial.NONE, actualGap, 0);
    }

    public static int normalizeGap(int value) {
        // Clamps to 0..4, so 7 becomes 4 and -1 becomes 0. A configured gap of 0 refuses every
        // positive gap.
        return Math.max(0, Math.min(MAX_CONFIGURABLE_RANK_GAP, value));
    }

    public static int normalizeEscortCount(int value) {
        // Clamps to 0..64.
        return Math.max(0, Math.min(MAX_REQUIRED_ESCORTS, value));
    }

    /**
     * Une escorte doit avoir au moins le rang recommandé de la destination.
     */
    public static boolean qualifiesAsEscort(GuildRank escortRank, GuildRank recommendedRank) {
        return escortRank != null
            && recommendedRank != null
            && escortRank.level() >= recommendedRank.level();
    }

    public record Settings(boolean configured, int maxRankGap, int requiredEscorts) {
    }

    public record Decision(
        boolean allowed,
        Denial denial,
        int actualGap,
        int missingEscorts
    ) {
    }

    public enum Denial {
        NONE,
        INVALID_RANK,
        LEGACY_HARD_LOCK,
        GAP_TOO_LARGE,
        MISSING_ESCORTS
    }
}
