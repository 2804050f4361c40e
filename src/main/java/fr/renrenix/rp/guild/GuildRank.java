package fr.renrenix.rp.guild;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Adventurer ranks of the Guild, from G (lowest) to S+ (highest). Promotion and demotion move one
 * step along the declaration order, and level follows that order.
 */
public enum GuildRank {
    G("G"),
    F("F"),
    E("E"),
    D("D"),
    C("C"),
    B("B"),
    A("A"),
    S("S"),
    S_PLUS("S+");

    /** Rank ids in declaration order, as shown to players and typed in commands. */
    public static final List<String> IDS = Arrays.stream(values()).map(GuildRank::id).toList();

    private final String id;

    GuildRank(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public int level() {
        return ordinal();
    }

    /**
     * Trimmed and compared ignoring case, so " s+ " gives S_PLUS. Null and unknown ids give null.
     */
    public static GuildRank fromString(String value) {
        if (value == null) return null;
        String clean = value.trim().toUpperCase(Locale.ROOT);
        for (GuildRank rank : values()) {
            if (rank.id.equals(clean)) return rank;
        }
        return null;
    }

    public static boolean isValid(String value) {
        return fromString(value) != null;
    }

    /**
     * Canonical id of the rank; null and unknown values fall back to G, the rank of a new card.
     */
    public static String normalize(String value) {
        GuildRank rank = fromString(value);
        return (rank == null ? G : rank).id;
    }

    /** True only when both ranks are known and the target is strictly higher. */
    public static boolean isPromotion(String currentRank, String targetRank) {
        GuildRank current = fromString(currentRank);
        GuildRank target = fromString(targetRank);
        return current != null && target != null && target.level() > current.level();
    }

    /** True only when both ranks are known and the target is strictly lower. */
    public static boolean isDemotion(String currentRank, String targetRank) {
        GuildRank current = fromString(currentRank);
        GuildRank target = fromString(targetRank);
        return current != null && target != null && target.level() < current.level();
    }
}
