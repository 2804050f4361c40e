/*
 * Turns a textual cooldown override such as "30m" or "1h" into milliseconds bounded to one minute
 * through one hour, falling back to the default for any out-of-range value. It also computes
 * deadlines and remaining time from epoch milliseconds with clamping, and renders both as French
 * text.
 */
package fr.renrenix.rp.lockpicking;

/**
 * Pure policy for a guild door's lockpicking cooldown. Without a valid override the
 * default of twenty-five minutes applies.
 */
public final class LockpickingCooldownPolicy {
    public static final long DEFAULT_DURATION_MILLIS = java.util.concurrent.TimeUnit.MINUTES.toMillis(25);
    public static final long MIN_OVERRIDE_MILLIS = java.util.concurrent.TimeUnit.MINUTES.toMillis(1);
    public static final long MAX_OVERRIDE_MILLIS = java.util.concurrent.TimeUnit.HOURS.toMillis(1);

    /**
     * Requires a positive integer with no leading zero followed by one unit letter; the input is
     * trimmed and lower-cased first, so " 2H " matches.
     */
    private static final java.util.regex.Pattern DURATION =
            java.util.regex.Pattern.compile("^([1-9][0-9]*)([mh])$");

    private LockpickingCooldownPolicy() {
    }

    public static java.util.OptionalLong parseOverride(String raw) {
        if (raw == null) return java.util.OptionalLong.empty();
        java.util.regex.Matcher matcher = DURATION.matcher(raw.trim().toLowerCase(java.util.Locale.ROOT));
        if (!matcher.matches()) return java.util.OptionalLong.empty();
        // Digit strings too long for a long throw NumberFormatException and huge products throw
        // ArithmeticException, and both yield empty. "90m" parses to 5,400,000 ms, which is above
        // the one-hour cap, so it is also empty.
        try {
            long amount = Long.parseLong(matcher.group(1));
            long duration = matcher.group(2).equals("h")
                    ? Math.multiplyExact(amount, java.util.concurrent.TimeUnit.HOURS.toMillis(1))
                    : Math.multiplyExact(amount, java.util.concurrent.TimeUnit.MINUTES.toMillis(1));
            return validOverride(duration) ? java.util.OptionalLong.of(duration) : java.util.OptionalLong.empty();
        } catch (ArithmeticException | NumberFormatException ignored) {
            return java.util.OptionalLong.empty();
        }
    }

    public static boolean validOverride(long durationMillis) {
        return durationMillis >= MIN_OVERRIDE_MILLIS && durationMillis <= MAX_OVERRIDE_MILLIS;
    }

    /**
     * Zero, negative or otherwise out-of-range values, such as an unset override, select the
     * default.
     */
    public static long effectiveDuration(long overrideMillis) {
        return validOverride(overrideMillis) ? overrideMillis : DEFAULT_DURATION_MILLIS;
    }

    public static long deadline(long nowEpochMillis, long durationMillis) {
        long now = Math.max(0L, nowEpochMillis);
        long duration = Math.max(0L, durationMillis);
        // Saturates at Long.MAX_VALUE instead of overflowing, and negative inputs count as zero.
        return Long.MAX_VALUE - now < duration ? Long.MAX_VALUE : now + duration;
    }

    public static long remaining(long cooldownUntilEpochMillis, long nowEpochMillis) {
        return Math.max(0L, cooldownUntilEpochMillis - Math.max(0L, nowEpochMillis));
    }

    public static String formatConfigured(long durationMillis) {
        // toMinutes truncates, so 90,500 ms shows "1 minute" and anything under a minute also
        // shows "1 minute". Exactly 60 minutes reads "1 heure".
        long minutes = Math.max(1L, java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(durationMillis));
        if (minutes == 60L) return "1 heure";
        return minutes + (minutes == 1L ? " minute" : " minutes");
    }

    public static String formatRemaining(long remainingMillis) {
        // Rounds up to whole seconds: 61,001 ms gives 62 s, printed as "1 min 2 s". Zero or
        // negative values print "0 s", for example -2000 gives -1001 / 1000 = -1, clamped to 0.
        long seconds = Math.max(0L, (remainingMillis + 999L) / 1000L);
        long minutes = seconds / 60L;
        seconds %= 60L;
        if (minutes == 0L) return seconds + " s";
        return minutes + " min " + seconds + " s";
    }
}
