/*
 * Computes when a player may vote again on each site after a confirmation, and formats the wait
 * for display. nextVoteAtEpochMillis applies a fixed cooldown per site or, for DISCORDL, the next
 * midnight in Europe/Paris. canVoteAgain and compactRemainingLabel then compare that time with the
 * current one.
 */
package fr.renrenix.rp.vote;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;

public final class VoteCooldownPolicy {
    public static final ZoneId DISCORDL_TIME_ZONE = ZoneId.of("Europe/Paris");
    public static final Duration SERVEUR_PRIVE_COOLDOWN = Duration.ofMinutes(90L);
    public static final Duration TOP_GG_COOLDOWN = Duration.ofHours(12L);

    private VoteCooldownPolicy() {
    }

    public static long nextVoteAtEpochMillis(VoteSite site, long confirmedAtEpochMillis) {
        if (site == null || confirmedAtEpochMillis <= 0L) {
            // Zero means no known next time, which canVoteAgain treats as available at once.
            return 0L;
        }
        try {
            Instant confirmedAt = Instant.ofEpochMilli(confirmedAtEpochMillis);
            return switch (site) {
                // Discord-L : le prochain vote est possible au minuit suivant (Europe/Paris),
                // pas 24 heures après la confirmation.
                case DISCORDL -> confirmedAt.atZone(DISCORDL_TIME_ZONE)
                        .toLocalDate()
                        .plusDays(1L)
                        .atStartOfDay(DISCORDL_TIME_ZONE)
                        .toInstant()
                        .toEpochMilli();
                case SERVEUR_PRIVE -> confirmedAt.plus(SERVEUR_PRIVE_COOLDOWN).toEpochMilli();
                case TOP_GG -> confirmedAt.plus(TOP_GG_COOLDOWN).toEpochMilli();
            };
        } catch (ArithmeticException | DateTimeException ignored) {
            // An out-of-range instant or zone conversion yields Long.MAX_VALUE, which canVoteAgain
            // passes only when now is Long.MAX_VALUE itself.
            return Long.MAX_VALUE;
        }
    }

    public static boolean canVoteAgain(long nextVoteAtEpochMillis, long nowEpochMillis) {
        return nextVoteAtEpochMillis <= 0L || nextVoteAtEpochMillis <= nowEpochMillis;
    }

    public static String compactRemainingLabel(long nextVoteAtEpochMillis, long nowEpochMillis) {
        if (canVoteAgain(nextVoteAtEpochMillis, nowEpochMillis)) {
            return "DISPONIBLE";
        }
        long remainingMillis = nextVoteAtEpochMillis - nowEpochMillis;
        // Rounds up to whole minutes, with a minimum of one. For example, 1 ms gives 1, 60,000 ms
        // gives 1 and 60,001 ms gives 2. 5,400,000 ms gives 90, shown as "REVOTE 1 h 30".
        long remainingMinutes = Math.max(1L, (remainingMillis - 1L) / 60_000L + 1L);
        long hours = remainingMinutes / 60L;
        long minutes = remainingMinutes % 60L;
        if (hours > 0L) {
            return minutes == 0L
                    ? "REVOTE " + hours + " h"
                    : "REVOTE " + hours + " h " + minutes;
        }
        return "REVOTE " + remainingMinutes + " min";
    }
}
