/*
 * Parses authored CSS text-property values into small enums and a record. Any unrecognized, blank
 * or null value maps to the initial state: NORMAL, or no decoration. Every parser first runs its
 * input through the shared normalize helper, which trims and lowercases it before matching.
 * WhiteSpace also carries per-mode wrapping and newline flags and rewrites source text. Line
 * endings become \n first. Then PRE and PRE_WRAP keep the text, PRE_LINE collapses spaces within
 * each line, and NORMAL and NOWRAP collapse all whitespace into single spaces.
 */
package fr.renrenix.rp.client.ui.engine.css;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Finite text-processing contracts used by the resolver.
 *
 * <p>The parsers here accept only the narrow subset the engine can act on.
 * Unsupported authored values fall back to their initial state.
 */
public final class CssTextFeatures {
    private CssTextFeatures() {
    }

    /** Supported subset of CSS text white-space handling. */
    public enum WhiteSpace {
        NORMAL(true, false),
        NOWRAP(false, false),
        PRE(false, true),
        PRE_WRAP(true, true),
        PRE_LINE(true, true);

        /**
         * NOWRAP and PRE are the only modes with this flag false.
         */
        private final boolean wrapping;
        /**
         * NORMAL and NOWRAP are the only modes with this flag false; the three preserving modes
         * keep \n in normalizeText.
         */
        private final boolean preservesNewlines;

        WhiteSpace(boolean wrapping, boolean preservesNewlines) {
            this.wrapping = wrapping;
            this.preservesNewlines = preservesNewlines;
        }

        /**
         * Matching runs on the trimmed, lowercased value, so " Pre-Wrap " gives PRE_WRAP. The
         * keyword "normal", null and any unknown keyword all give NORMAL.
         */
        public static WhiteSpace parse(String value) {
            return switch (normalize(value)) {
                case "nowrap" -> NOWRAP;
                case "pre" -> PRE;
                case "pre-wrap" -> PRE_WRAP;
                case "pre-line" -> PRE_LINE;
                default -> NORMAL;
            };
        }

        public boolean wrapping() {
            return wrapping;
        }

        public boolean preservesNewlines() {
            return preservesNewlines;
        }

        /**
         * Applies source whitespace storage rules without discarding semantic
         * line breaks in the preserving modes.
         */
        public String normalizeText(String source) {
            // CRLF is replaced before a lone CR so that a Windows line ending becomes one \n, not
            // two. A null source is treated as empty text.
            String text = Objects.requireNonNullElse(source, "")
                    .replace("\r\n", "\n")
                    .replace('\r', '\n');
            return switch (this) {
                case PRE, PRE_WRAP -> text;
                case PRE_LINE -> collapseSpacesPerLine(text);
                case NORMAL, NOWRAP -> collapseAllWhitespace(text);
            };
        }

        /**
         * Each whitespace run, newlines included, becomes one space, and leading and trailing runs
         * are dropped: "  a \n\t b  " gives "a b". A space is only written just before the next
         * non-whitespace code point, and only if something was already written.
         */
        private static String collapseAllWhitespace(String value) {
            StringBuilder result = new StringBuilder(value.length());
            boolean separator = false;
            for (int index = 0; index < value.length();) {
                int codePoint = value.codePointAt(index);
                index += Character.charCount(codePoint);
                if (Character.isWhitespace(codePoint)) {
                    separator = !result.isEmpty();
                    continue;
                }
                if (separator) {
                    result.append(' ');
                }
                result.appendCodePoint(codePoint);
                separator = false;
            }
            return result.toString();
        }

        /**
         * Works like collapseAllWhitespace, but \n is kept as a hard break and resets the pending
         * separator, so spaces next to a line break vanish. For example, "a  b \n  c" gives "a
         * b\nc", and blank lines between text are kept.
         */
        private static String collapseSpacesPerLine(String value) {
            StringBuilder result = new StringBuilder(value.length());
            boolean separator = false;
            for (int index = 0; index < value.length();) {
                int codePoint = value.codePointAt(index);
                index += Character.charCount(codePoint);
                if (codePoint == '\n') {
                    trimTrailingSpace(result);
                    result.append('\n');
                    separator = false;
                } else if (Character.isWhitespace(codePoint)) {
                    // Whitespace at the very start, or directly after a newline, sets no
                    // separator, so the indentation of each line is removed.
                    separator = !result.isEmpty()
                            && result.charAt(result.length() - 1) != '\n';
                } else {
                    if (separator) {
                        result.append(' ');
                    }
                    result.appendCodePoint(codePoint);
                    separator = false;
                }
            }
            trimTrailingSpace(result);
            return result.toString();
        }

        private static void trimTrailingSpace(StringBuilder value) {
            if (!value.isEmpty() && value.charAt(value.length() - 1) == ' ') {
                value.setLength(value.length() - 1);
            }
        }
    }

    /** CSS word-breaking policy. */
    public enum WordBreak {
        NORMAL,
        BREAK_ALL,
        KEEP_ALL;

        /**
         * Only break-all and keep-all are recognized. Other CSS keywords such as break-word fall
         * back to NORMAL.
         */
        public static WordBreak parse(String value) {
            return switch (normalize(value)) {
                case "break-all" -> BREAK_ALL;
                case "keep-all" -> KEEP_ALL;
                default -> NORMAL;
            };
        }
    }

    /** CSS overflow-wrap policy. */
    public enum OverflowWrap {
        NORMAL,
        BREAK_WORD,
        ANYWHERE;

        /**
         * Only break-word and anywhere are recognized; anything else, including null, gives
         * NORMAL.
         */
        public static OverflowWrap parse(String value) {
            return switch (normalize(value)) {
                case "break-word" -> BREAK_WORD;
                case "anywhere" -> ANYWHERE;
                default -> NORMAL;
            };
        }
    }

    /** Finite text decoration flags, combinable as CSS permits. */
    public record Decoration(boolean underline, boolean lineThrough) {
        /**
         * The normalized value is split on whitespace runs. "none" wins over every other token, so
         * "underline none" gives no decoration. Unknown tokens such as overline are ignored, and
         * "underline line-through" sets both flags. A null or blank value splits to one empty
         * token and sets neither flag.
         */
        public static Decoration parse(String value) {
            Set<String> tokens = new LinkedHashSet<>(Arrays.asList(normalize(value).split("\\s+")));
            if (tokens.contains("none")) {
                return new Decoration(false, false);
            }
            return new Decoration(tokens.contains("underline"),
                    tokens.contains("line-through"));
        }
    }

    /**
     * Lowercasing with Locale.ROOT keeps matching independent of the default locale, so the
     * keywords compare the same under, for example, a Turkish locale.
     */
    private static String normalize(String value) {
        return Objects.requireNonNullElse(value, "")
                .trim()
                .toLowerCase(Locale.ROOT);
    }
}
