/*
 * Converts mute durations between text and milliseconds. parseMillis reads a positive whole number
 * with an optional unit letter, rejects anything over one year and returns -1 for every rejected
 * input. format shows a duration in at most two units, after rounding up to whole seconds.
 */
package fr.renrenix.rp.data;

import java.util.Locale;

/**
 * Parses and formats mute durations.
 */
public final class MuteDuration {
    /**
     * One 365-day year in milliseconds; parsed durations longer than this are rejected.
     */
    public static final long MAX_MILLIS = 365L * 24L * 60L * 60L * 1_000L;

    private MuteDuration() {
    }

    /**
     * Accepts numeric values with an optional s, m, h, d or j suffix.
     *
     * @return the duration in milliseconds, or {@code -1} when the input is invalid
     */
    public static long parseMillis(String input) {
        if (input == null || input.isBlank()) {
            return -1L;
        }

        String clean = input.trim().toLowerCase(Locale.ROOT);

        long multiplier = 1_000L;
        // With no unit letter the number is in seconds, so "90" and "90s" both give 90000. Both d
        // and j mean days.
        if (!Character.isDigit(clean.charAt(clean.length() - 1))) {
            multiplier = switch (clean.charAt(clean.length() - 1)) {
                case 's' -> 1_000L;
                case 'm' -> 60_000L;
                case 'h' -> 3_600_000L;
                case 'd', 'j' -> 86_400_000L;
                default -> -1L;
            };

            if (multiplier < 0) {
                return -1L;
            }

            clean = clean.substring(0, clean.length() - 1);
        }

        try {
            // Long.parseLong also accepts a sign, so "-5m" parses here but is then rejected as not
            // positive.
            long amount = Long.parseLong(clean);
            if (amount <= 0) {
                return -1L;
            }

            // multiplyExact turns overflow into an ArithmeticException, which is caught below and
            // returns -1.
            long millis = Math.multiplyExact(amount, multiplier);
            return millis <= MAX_MILLIS ? millis : -1L;
        } catch (ArithmeticException | NumberFormatException e) {
            return -1L;
        }
    }

    public static String format(long millis) {
        // Inputs of 0 or less are treated as 1 ms, and any partial second rounds up, so 1500 ms
        // shows as 2s and 0 shows as 1s.
        long positiveMillis = Math.max(1L, millis);
        long totalSeconds = positiveMillis / 1_000L + (positiveMillis % 1_000L == 0L ? 0L : 1L);
        long days = totalSeconds / 86_400L;
        long hours = (totalSeconds % 86_400L) / 3_600L;
        long minutes = (totalSeconds % 3_600L) / 60L;
        long seconds = totalSeconds % 60L;

        // Only the largest unit and the one after it are shown. For example, 90061 s is 1j 1h, and
        // the remaining minute and second are dropped.
        if (days > 0L) {
            return days + "j" + (hours > 0L ? " " + hours + "h" : "");
        }

        if (hours > 0L) {
            return hours + "h" + (minutes > 0L ? " " + minutes + "m" : "");
        }

        if (minutes > 0L) {
            return minutes + "m" + (seconds > 0L ? " " + seconds + "s" : "");
        }

        return totalSeconds + "s";
    }
}
