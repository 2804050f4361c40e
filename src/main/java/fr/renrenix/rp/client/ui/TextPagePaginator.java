package fr.renrenix.rp.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Splits text into pages of a bounded number of code points, preferring
 * word and clause boundaries.
 */
public final class TextPagePaginator {
    /**
     * French "glue" words bind to the word that follows them. A page that
     * ends on one of these has it moved to the next page when possible.
     */
    private static final Set<String> TRAILING_GLUE_WORDS = Set.of(
            "à", "afin", "au", "aux", "avec", "car", "ce", "ces", "cet", "cette",
            "chez", "comme", "dans", "de", "des", "donc", "du", "en", "entre",
            "et", "la", "le", "les", "leur", "leurs", "mais", "ma", "mes", "mon",
            "ni", "nos", "notre", "ou", "par", "parmi", "pour", "puis", "que",
            "sa", "sans", "ses", "son", "sous", "sur", "ta", "tes", "ton", "un",
            "une", "vers", "vos", "votre");

    private TextPagePaginator() {}

    public static List<String> paginate(String rawText, int maximumCodePoints) {
        // Pages under 8 code points are rejected.
        if (maximumCodePoints < 8) {
            throw new IllegalArgumentException("maximumCodePoints must be at least 8");
        }
        if (rawText == null || rawText.isBlank()) {
            return List.of();
        }
        List<String> pages = new ArrayList<>();
        // Pipes and line breaks are hard breaks, so each segment starts a new page. Runs of
        // separators collapse, and a blank segment adds no page.
        for (String segment : rawText.trim().split("[|\\r\\n]+")) {
            paginateSegment(normalizeSpaces(segment), maximumCodePoints, pages);
        }
        return List.copyOf(pages);
    }

    private static void paginateSegment(String segment, int maximumCodePoints, List<String> pages) {
        String remaining = segment;
        while (!remaining.isBlank()) {
            // Lengths count code points, so a surrogate pair counts once. Every cut is a char
            // index from offsetByCodePoints and never splits a pair.
            int remainingLength = remaining.codePointCount(0, remaining.length());
            if (remainingLength <= maximumCodePoints) {
                pages.add(remaining);
                return;
            }
            int limit = remaining.offsetByCodePoints(0, maximumCodePoints);
            // Example with a maximum of 40: a word break counts only from code point 20, and a
            // clause break from code point 13.
            int minimumWordBreak = remaining.offsetByCodePoints(0, Math.max(1, maximumCodePoints / 2));
            int wordBreak = lastWhitespaceBefore(remaining, limit);
            // Break on a word boundary only when it lies in the second half of
            // the page; otherwise cut hard at the limit to avoid tiny pages.
            int cut = wordBreak >= minimumWordBreak ? wordBreak : limit;
            // When cutting on whitespace, move trailing glue words to the next
            // page, possibly back to an earlier clause break.
            if (cut < remaining.length() && Character.isWhitespace(remaining.charAt(cut))) {
                int minimumClauseBreak = remaining.offsetByCodePoints(0, Math.max(1, maximumCodePoints / 3));
                cut = moveTrailingGlueToNextPage(remaining, cut, minimumClauseBreak);
            }
            String page = remaining.substring(0, cut).trim();
            // If the chosen cut leaves only whitespace, fall back to the hard limit so every pass
            // consumes text.
            if (page.isEmpty()) {
                cut = limit;
                page = remaining.substring(0, cut).trim();
            }
            pages.add(page);
            remaining = remaining.substring(cut).trim();
        }
    }

    private static int lastWhitespaceBefore(String value, int limit) {
        // Returns the char index of the whitespace itself, or -1 when there is none.
        for (int index = Math.min(limit, value.length()); index > 0; index--) {
            if (Character.isWhitespace(value.charAt(index - 1))) {
                return index - 1;
            }
        }
        return -1;
    }

    /** Returns the original cut, or an earlier cut that leaves one or more trailing glue words for the next page. */
    private static int moveTrailingGlueToNextPage(String value, int initialCut, int minimumClauseBreak) {
        int cut = initialCut;
        // Walks back one word at a time while the last word is glue, so in "… pour la" both words
        // move to the next page.
        while (cut > 0) {
            int wordEnd = cut;
            while (wordEnd > 0 && Character.isWhitespace(value.charAt(wordEnd - 1))) {
                wordEnd--;
            }
            int wordStart = wordEnd;
            while (wordStart > 0 && !Character.isWhitespace(value.charAt(wordStart - 1))) {
                wordStart--;
            }
            // Edge punctuation is stripped and case folded, so "De" and "la," still match the glue
            // set.
            String word = normalizedWord(value.substring(wordStart, wordEnd));
            if (!TRAILING_GLUE_WORDS.contains(word)) {
                return cut;
            }
            // Prefer a clause break before the glue word when one is far enough in.
            int clauseBreak = lastClauseBreak(value, wordStart, minimumClauseBreak);
            if (clauseBreak >= minimumClauseBreak) {
                return clauseBreak;
            }
            // Step back before the glue word; keep the cut if nothing precedes it.
            int previousEnd = wordStart;
            while (previousEnd > 0 && Character.isWhitespace(value.charAt(previousEnd - 1))) {
                previousEnd--;
            }
            // A glue word that opens the segment has nothing before it, so the current cut is kept
            // rather than producing an empty page.
            if (previousEnd <= 0) {
                return cut;
            }
            cut = previousEnd;
        }
        return initialCut;
    }

    private static int lastClauseBreak(String value, int beforeExclusive, int minimumClauseBreak) {
        // Only punctuation followed by whitespace counts, so "3.5" is not a break. The result is
        // the index just after the mark, and -1 when none is found.
        for (int index = Math.min(beforeExclusive, value.length()) - 1; index >= minimumClauseBreak; index--) {
            char character = value.charAt(index);
            if ((character == ',' || character == ';' || character == ':' || character == '.'
                    || character == '!' || character == '?' || character == '—' || character == '–')
                    && index + 1 < value.length() && Character.isWhitespace(value.charAt(index + 1))) {
                return index + 1;
            }
        }
        return -1;
    }

    private static String normalizedWord(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("^[^\\p{L}]+|[^\\p{L}]+$", "");
    }

    private static String normalizeSpaces(String value) {
        return value == null ? "" : value.trim().replaceAll("\\s+", " ");
    }
}
