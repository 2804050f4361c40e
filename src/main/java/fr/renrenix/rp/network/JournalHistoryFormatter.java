/*
 * Turns stored journal lines of the form "timestamp - summary" into display bullets, last stored
 * entry first. recent walks the list backwards and collects up to limit non-blank formatted
 * entries. formatEntry collapses whitespace and control characters, parses the timestamp as an
 * Instant and shows it in Paris time as dd/MM/yyyy HH:mm. The summary is shortened to 72 code
 * points. A line whose timestamp does not parse is shown whole as a single shortened bullet.
 */
package fr.renrenix.rp.network;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Présente des entrées de journal horodatées sous forme lisible. */
public final class JournalHistoryFormatter {
    /**
     * The limit counts code points, so a character stored as a surrogate pair counts once. It
     * includes the trailing ellipsis.
     */
    static final int MAX_SUMMARY_CODE_POINTS = 72;
    private static final ZoneId PARIS = ZoneId.of("Europe/Paris");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final String SEPARATOR = " - ";

    private JournalHistoryFormatter() {
    }

    public static String recent(List<String> values, int limit, String empty) {
        // A null or empty list, or a limit of zero or below, returns the caller's empty text
        // unchanged.
        if (values == null || values.isEmpty() || limit <= 0) return empty;
        List<String> recent = new ArrayList<>(Math.min(values.size(), limit));
        // Walks from the last element toward the first and stops once limit entries are kept.
        // Blank entries are skipped and do not count toward the limit.
        for (int index = values.size() - 1; index >= 0 && recent.size() < limit; index--) {
            String formatted = formatEntry(values.get(index));
            if (!formatted.isBlank()) recent.add(formatted);
        }
        return recent.isEmpty() ? empty : String.join("\n", recent);
    }

    static String formatEntry(String value) {
        String clean = clean(value);
        if (clean.isBlank()) return "";
        int separator = clean.indexOf(SEPARATOR);
        // Only the first " - " splits the line, so a summary that contains " - " keeps it. A
        // separator at index 0 cannot occur after trimming, and > 0 also requires some timestamp
        // text.
        if (separator > 0) {
            String rawTimestamp = normalizeLegacyTimestamp(clean.substring(0, separator));
            String summary = clean(clean.substring(separator + SEPARATOR.length()));
            try {
                // Instant.parse accepts an ISO-8601 instant in UTC. Its parse failure is a
                // DateTimeException, so the catch falls back to showing the whole cleaned line,
                // timestamp included.
                String readableDate = DATE.format(Instant.parse(rawTimestamp).atZone(PARIS));
                return "• " + readableDate + "  —  " + ellipsize(summary);
            } catch (DateTimeException ignored) {
                // Horodatage illisible : l'entrée est affichée telle quelle.
            }
        }
        return "• " + ellipsize(clean);
    }

    private static String normalizeLegacyTimestamp(String value) {
        // Collapses one or more T characters after the yyyy-MM-dd part into a single T, so that
        // Instant.parse can accept the stored value.
        return value.trim().replaceFirst("^(\\d{4}-\\d{2}-\\d{2})T+", "$1T");
    }

    private static String clean(String value) {
        if (value == null) return "";
        StringBuilder result = new StringBuilder(value.length());
        boolean previousWhitespace = false;
        for (int offset = 0; offset < value.length();) {
            int codePoint = value.codePointAt(offset);
            offset += Character.charCount(codePoint);
            // Each run of whitespace or control characters becomes one space, and the final trim
            // removes any space at either end.
            if (Character.isISOControl(codePoint) || Character.isWhitespace(codePoint)) {
                if (!previousWhitespace) {
                    result.append(' ');
                    previousWhitespace = true;
                }
            } else {
                result.appendCodePoint(codePoint);
                previousWhitespace = false;
            }
        }
        return result.toString().trim();
    }

    private static String ellipsize(String value) {
        String clean = Objects.requireNonNullElse(value, "");
        int codePoints = clean.codePointCount(0, clean.length());
        if (codePoints <= MAX_SUMMARY_CODE_POINTS) return clean;
        // Keeps 71 code points and adds "…", so the result is 72 in total. An 80-code-point
        // summary keeps its first 71, loses any trailing spaces there, then gets the ellipsis.
        int retained = Math.max(1, MAX_SUMMARY_CODE_POINTS - 1);
        int end = clean.offsetByCodePoints(0, retained);
        return clean.substring(0, end).stripTrailing() + "…";
    }
}
