/*
 * Parses a CSS content value into either literal text or a reference to one data-* attribute, then
 * resolves it against an element. parse turns "none", "normal" and empty input into an empty
 * Optional and rejects any other form with IllegalArgumentException. Text is capped at 1024
 * characters after escapes are applied. An attribute value is cut to that length when it is
 * resolved.
 */
package fr.renrenix.rp.client.ui.engine.css;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parsed, side-effect-free representation of a safe pseudo-element content value. */
public sealed interface CssGeneratedContent permits CssGeneratedContent.Text, CssGeneratedContent.Attribute {
    int MAX_CONTENT_LENGTH = 1024;
    /**
     * Matches the whole string: attr( then data- and 1 to 64 letters, digits, hyphens or
     * underscores, then ). Spaces inside the parentheses are allowed.
     */
    Pattern ATTRIBUTE = Pattern.compile(
            "attr\\(\\s*(data-[-a-z0-9_]{1,64})\\s*\\)", Pattern.CASE_INSENSITIVE);

    /** Resolves the content for the given host element. Only a single whole attr() value is supported. */
    String resolve(UiElement host);

    static Optional<CssGeneratedContent> parse(String source) {
        String value = Objects.requireNonNullElse(source, "").trim();
        if (value.isEmpty() || "none".equalsIgnoreCase(value) || "normal".equalsIgnoreCase(value)) {
            return Optional.empty();
        }
        Matcher attribute = ATTRIBUTE.matcher(value);
        if (attribute.matches()) {
            // Lowercased so ATTR(DATA-Name) and attr(data-name) resolve to the same attribute.
            return Optional.of(new Attribute(attribute.group(1).toLowerCase(Locale.ROOT)));
        }
        if (value.length() < 2) {
            throw invalid();
        }
        char quote = value.charAt(0);
        // The value must start and end with the same quote; for example 'hi" is rejected.
        if ((quote != '\'' && quote != '"') || value.charAt(value.length() - 1) != quote) {
            throw invalid();
        }
        StringBuilder text = new StringBuilder(value.length() - 2);
        for (int index = 1; index < value.length() - 1; index++) {
            char character = value.charAt(index);
            if (character != '\\') {
                text.append(character);
                continue;
            }
            // A backslash just before the closing quote has nothing to escape, so 'abc\' is
            // invalid.
            if (++index >= value.length() - 1) {
                throw invalid();
            }
            char escaped = value.charAt(index);
            // Only n, r and t have special meaning; any other escaped character is kept as is, so
            // \" gives a quote and \\ gives one backslash.
            text.append(switch (escaped) {
                case 'n' -> '\n';
                case 'r' -> '\r';
                case 't' -> '\t';
                default -> escaped;
            });
            if (text.length() > MAX_CONTENT_LENGTH) {
                throw tooLong();
            }
        }
        // Catches overlong text that has no escapes, since the check inside the loop only runs
        // after an escape.
        if (text.length() > MAX_CONTENT_LENGTH) {
            throw tooLong();
        }
        return Optional.of(new Text(text.toString()));
    }

    record Text(String value) implements CssGeneratedContent {
        public Text {
            value = Objects.requireNonNull(value, "value");
            if (value.length() > MAX_CONTENT_LENGTH) {
                throw CssGeneratedContent.tooLong();
            }
        }

        @Override
        public String resolve(UiElement host) {
            // The host is not used but is still checked, so both kinds reject null the same way.
            Objects.requireNonNull(host, "host");
            return value;
        }
    }

    record Attribute(String name) implements CssGeneratedContent {
        public Attribute {
            name = Objects.requireNonNull(name, "name");
            // Checks the name by wrapping it back into attr(...) and reusing the parse pattern.
            // Because the pattern ignores case, direct construction also accepts uppercase names.
            if (!ATTRIBUTE.matcher("attr(" + name + ")").matches()) {
                throw CssGeneratedContent.invalid();
            }
        }

        @Override
        public String resolve(UiElement host) {
            String value = Objects.requireNonNull(host, "host").attribute(name);
            // Truncated, not rejected, because the attribute text is only known at resolve time;
            // 2000 characters become the first 1024.
            return value.length() <= MAX_CONTENT_LENGTH
                    ? value : value.substring(0, MAX_CONTENT_LENGTH);
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException(
                "content supports only quoted text or attr(data-*)");
    }

    private static IllegalArgumentException tooLong() {
        return new IllegalArgumentException(
                "generated content exceeds " + MAX_CONTENT_LENGTH + " characters");
    }
}
