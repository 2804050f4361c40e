/*
 * Resolves translation keys to text through a resolver that callers can plug in. It checks key
 * syntax and limits the argument count, argument length and result length. refresh walks every
 * document element and writes translated text for data-i18n, and translated placeholder,
 * aria-label and title values for the matching data-i18n-* attributes. It counts the changes and
 * bumps a revision when anything changed. An ArgumentProvider supplies arguments for each element
 * and binding attribute, and close only sets a flag, after which translate, refresh and revision
 * throw.
 */
package fr.renrenix.rp.client.ui.engine.script.i18n;

import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiTextNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public final class UiI18nRuntime implements AutoCloseable {
    /**
     * A key starts with an ASCII letter or digit, followed by up to 255 letters, digits,
     * underscores, dots, colons, slashes or hyphens, for 1 to 256 characters in total;
     * "menu.title" matches and "_x" does not.
     */
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.:/-]{0,255}");
    /**
     * Maps each binding attribute, whose value is a key, to the attribute that receives the
     * translation.
     */
    private static final Map<String, String> ATTRIBUTE_BINDINGS = Map.of(
            "data-i18n-placeholder", "placeholder",
            "data-i18n-aria-label", "aria-label",
            "data-i18n-title", "title");

    private final UiDocument document;
    private final TranslationResolver resolver;
    private final ArgumentProvider arguments;
    private final Limits limits;
    /**
     * Increases only when a refresh changes at least one text or attribute.
     */
    private long revision;
    private boolean closed;

    public UiI18nRuntime(UiDocument document, TranslationResolver resolver) {
        this(document, resolver, ArgumentProvider.NONE, Limits.defaults());
    }

    public UiI18nRuntime(UiDocument document,
                         TranslationResolver resolver,
                         ArgumentProvider arguments,
                         Limits limits) {
        this.document = Objects.requireNonNull(document, "document");
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.arguments = Objects.requireNonNullElse(arguments, ArgumentProvider.NONE);
        this.limits = Objects.requireNonNull(limits, "limits");
    }

    /**
     * A null or empty varargs array becomes an empty list; otherwise the values are copied into a
     * list, nulls included.
     */
    public String translate(String key, Object... arguments) {
        if (arguments == null || arguments.length == 0) {
            return translate(key, List.of());
        }
        ArrayList<Object> values = new ArrayList<>(arguments.length);
        Collections.addAll(values, arguments);
        return translate(key, values);
    }

    /**
     * Checks that the runtime is open, then trims and validates the key and snapshots the
     * arguments into an unmodifiable copy so the resolver sees a fixed list. Limits are enforced
     * before resolving; a null argument counts as "null", 4 characters. A null translation falls
     * back to the key, and the result length check applies to that fallback too.
     */
    public String translate(String key, List<?> arguments) {
        requireOpen();
        String safeKey = requireKey(key);
        List<?> requested = arguments == null ? List.of() : arguments;
        List<?> safeArguments = Collections.unmodifiableList(new ArrayList<>(requested));
        if (safeArguments.size() > limits.maxArguments()) {
            throw new I18nLimitException("Translation argument limit exceeded");
        }
        for (Object argument : safeArguments) {
            if (String.valueOf(argument).length() > limits.maxArgumentLength()) {
                throw new I18nLimitException("Translation argument is too long");
            }
        }
        String result;
        try {
            String translated = resolver.resolve(safeKey, safeArguments);
            result = translated == null ? safeKey : translated;
        } catch (RuntimeException failure) {
            // Only resolver failures are wrapped; key and limit errors thrown earlier propagate
            // unwrapped.
            throw new TranslationException("Translation resolver failed for " + safeKey, failure);
        }
        if (result.length() > limits.maxResultLength()) {
            throw new I18nLimitException("Translated text exceeds the output limit");
        }
        return result;
    }

    /**
     * A failing translate stops the walk at once; changes already made to earlier elements stay,
     * and revision is not incremented.
     */
    public RefreshResult refresh() {
        requireOpen();
        int textChanges = 0;
        int attributeChanges = 0;
        for (UiElement element : document.elements()) {
            if (element.hasAttribute("data-i18n")) {
                String key = element.attribute("data-i18n").trim();
                if (!key.isEmpty()) {
                    String value = translate(key, arguments.arguments(element, "data-i18n"));
                    // Text is rewritten unless the element already holds exactly one text node
                    // equal to the value; matching text split over two nodes, or mixed with a
                    // child element, is still counted and rewritten.
                    if (!Objects.equals(element.textContent(), value)
                            || element.children().size() != 1
                            || !(element.children().get(0) instanceof UiTextNode)) {
                        element.replaceText(value);
                        document.invalidateText(element);
                        textChanges++;
                    }
                }
            }
            for (Map.Entry<String, String> binding : ATTRIBUTE_BINDINGS.entrySet()) {
                if (!element.hasAttribute(binding.getKey())) {
                    continue;
                }
                String key = element.attribute(binding.getKey()).trim();
                if (key.isEmpty()) {
                    continue;
                }
                String value = translate(key, arguments.arguments(element, binding.getKey()));
                // A binding is skipped only when the target attribute exists and already equals
                // the translation.
                if (Objects.equals(element.attribute(binding.getValue()), value)
                        && element.hasAttribute(binding.getValue())) {
                    continue;
                }
                element.setAttribute(binding.getValue(), value);
                attributeChanges++;
            }
        }
        // Style and layout invalidation runs once per refresh rather than per element, and only
        // when something changed.
        if (textChanges > 0 || attributeChanges > 0) {
            document.invalidateStyles();
            document.invalidateLayout();
            revision++;
        }
        return new RefreshResult(textChanges, attributeChanges, revision);
    }

    public long revision() {
        requireOpen();
        return revision;
    }

    @Override
    public void close() {
        closed = true;
    }

    /**
     * A null key becomes empty and fails the pattern; surrounding spaces are trimmed, so " a.b "
     * is accepted as "a.b".
     */
    private static String requireKey(String value) {
        String key = Objects.requireNonNullElse(value, "").trim();
        if (!KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid translation key: " + key);
        }
        return key;
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("I18n runtime is closed");
        }
    }

    @FunctionalInterface
    public interface TranslationResolver {
        String resolve(String key, List<?> arguments);
    }

    @FunctionalInterface
    public interface ArgumentProvider {
        ArgumentProvider NONE = (element, bindingAttribute) -> List.of();
        List<?> arguments(UiElement element, String bindingAttribute);
    }

    /**
     * maxArguments may be 0, which allows no arguments at all, while both length limits must be at
     * least 1; the defaults allow 16 arguments, 1,024 characters per argument and 16,384
     * characters of result.
     */
    public record Limits(int maxArguments, int maxArgumentLength, int maxResultLength) {
        public Limits {
            if (maxArguments < 0 || maxArgumentLength < 1 || maxResultLength < 1) {
                throw new IllegalArgumentException("Invalid i18n limits");
            }
        }

        public static Limits defaults() {
            return new Limits(16, 1_024, 16_384);
        }
    }

    public record RefreshResult(int textChanges, int attributeChanges, long revision) {}

    /**
     * Both exception types extend IllegalStateException, so callers catching that type receive
     * limit and resolver failures as well.
     */
    public static final class I18nLimitException extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        public I18nLimitException(String message) {
            super(message);
        }
    }

    public static final class TranslationException extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        public TranslationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
