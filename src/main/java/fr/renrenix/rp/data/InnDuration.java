/*
 * Turns minute and millisecond counts into French duration text such as "2 heures 5 minutes",
 * adding "s" to a unit whenever its count is not 1.
 */
package fr.renrenix.rp.data;

/** Formats inn durations as French text. */
public final class InnDuration {
    private InnDuration() {
    }

    public static String minutes(long durationMinutes) {
        // Negative input is clamped, giving "0 minutes".
        long minutes = Math.max(0L, durationMinutes);
        long hours = minutes / 60L;
        long remainingMinutes = minutes % 60L;
        if (hours == 0L) {
            return unit(minutes, "minute");
        }

        String result = unit(hours, "heure");
        return remainingMinutes == 0L ? result : result + " " + unit(remainingMinutes, "minute");
    }

    public static String remainingMillis(long remainingMillis) {
        if (remainingMillis <= 0L) {
            return "terminée";
        }
        // Under a minute, seconds are rounded up: 1500 ms gives "2 secondes".
        if (remainingMillis < 60_000L) {
            return unit(ceilDivide(remainingMillis, 1_000L), "seconde");
        }
        // Rounded up to whole minutes: 61000 ms gives "2 minutes".
        return minutes(ceilDivide(remainingMillis, 60_000L));
    }

    /**
     * Ceiling division for positive values: 1500 / 1000 gives 1 plus 1 for the remainder.
     */
    private static long ceilDivide(long positiveValue, long divisor) {
        return positiveValue / divisor + (positiveValue % divisor == 0L ? 0L : 1L);
    }

    private static String unit(long value, String singular) {
        return value + " " + singular + (value == 1L ? "" : "s");
    }
}
