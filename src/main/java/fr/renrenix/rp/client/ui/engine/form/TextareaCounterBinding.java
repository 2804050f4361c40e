/*
 * Delegates to TextInputCounterBinding, sharing its attribute and format, and adds only a tag
 * check so that controls other than textarea return false.
 */
package fr.renrenix.rp.client.ui.engine.form;

import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;

/**
 * Textarea-only variant of {@link TextInputCounterBinding}.
 */
@Deprecated(forRemoval = false)
public final class TextareaCounterBinding {
    public static final String TARGET_ATTRIBUTE = TextInputCounterBinding.TARGET_ATTRIBUTE;

    private TextareaCounterBinding() {
    }

    /**
     * The tag is read before delegating, so a null textarea fails here with a plain
     * NullPointerException rather than the delegate's named check.
     */
    public static boolean update(UiDocument document, UiElement textarea, String value) {
        return "textarea".equals(textarea.tagName())
                && TextInputCounterBinding.update(document, textarea, value);
    }

    public static String format(String value, int maximum) {
        return TextInputCounterBinding.format(value, maximum);
    }
}
