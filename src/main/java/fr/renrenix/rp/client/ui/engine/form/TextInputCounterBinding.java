/*
 * Writes an "N / max" character count into a separate element whose id is named by a text
 * control's counter-target attribute. update first checks that the control is a textarea or a text
 * input with a positive maxlength. It then looks up the target by id and replaces its text only
 * when the string would change, invalidating the target so it is redrawn. The return value reports
 * whether the text was replaced.
 */
package fr.renrenix.rp.client.ui.engine.form;

import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.Objects;

/**
 * Synchronizes browser-style character counters for single-line and multiline
 * controls.
 */
public final class TextInputCounterBinding {
    public static final String TARGET_ATTRIBUTE = "counter-target";

    private TextInputCounterBinding() {
    }

    public static boolean update(UiDocument document, UiElement control, String value) {
        Objects.requireNonNull(document, "document");
        Objects.requireNonNull(control, "control");
        // Only textarea elements and inputs with an empty or "text" type qualify; other input
        // types return false even when they carry a target attribute.
        if (!isTextControl(control) || !control.hasAttribute(TARGET_ATTRIBUTE)) return false;
        String targetId = control.attribute(TARGET_ATTRIBUTE).trim();
        int maximum = positiveInteger(control.attribute("maxlength"));
        if (targetId.isEmpty() || maximum <= 0) return false;
        UiElement target = document.elementById(targetId).orElse(null);
        // A target that resolves to the control itself is refused, so the count never overwrites
        // the control's own text.
        if (target == null || target == control) return false;

        String next = format(value, maximum);
        // Skipping identical text avoids a replace and invalidation when the value changed but its
        // length did not.
        if (next.equals(target.textContent())) return false;
        target.replaceText(next);
        document.invalidateText(target);
        return true;
    }

    public static String format(String value, int maximum) {
        int safeMaximum = Math.max(0, maximum);
        int length = Objects.requireNonNullElse(value, "").length();
        // Length counts UTF-16 units. A null value counts as 0 and a negative maximum shows as 0,
        // so format("abc", 10) gives "3 / 10".
        return length + " / " + safeMaximum;
    }

    private static boolean isTextControl(UiElement control) {
        if ("textarea".equals(control.tagName())) return true;
        if (!"input".equals(control.tagName())) return false;
        String type = control.attribute("type").trim();
        return type.isEmpty() || "text".equalsIgnoreCase(type);
    }

    /**
     * A null, non-numeric, zero or negative maxlength yields -1, which update treats as no limit
     * and answers with false.
     */
    private static int positiveInteger(String raw) {
        try {
            int parsed = Integer.parseInt(Objects.requireNonNullElse(raw, "").trim());
            return parsed > 0 ? parsed : -1;
        } catch (NumberFormatException exception) {
            return -1;
        }
    }
}
