/*
 * Maps the ::before and ::after selector suffixes to constants and back. Input is trimmed and
 * lowercased; anything else, including single-colon ":before", becomes NONE, whose cssName is "".
 */
package fr.renrenix.rp.client.ui.engine.css;

import java.util.Locale;
import java.util.Objects;

/** Pseudo-element selectors supported by the declarative engine. */
public enum CssPseudoElement {
    NONE,
    BEFORE,
    AFTER;

    public static CssPseudoElement parseSuffix(String value) {
        return switch (Objects.requireNonNullElse(value, "").trim().toLowerCase(Locale.ROOT)) {
            case "::before" -> BEFORE;
            case "::after" -> AFTER;
            default -> NONE;
        };
    }

    public String cssName() {
        return switch (this) {
            case NONE -> "";
            case BEFORE -> "::before";
            case AFTER -> "::after";
        };
    }
}
