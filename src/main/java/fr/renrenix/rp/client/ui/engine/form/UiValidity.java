/*
 * Records one flag per kind of validation failure plus a message key, and a null key is normalized
 * to an empty string. valid() is true only when every flag is false, and validState() builds that
 * all-clear state with an empty key.
 */
package fr.renrenix.rp.client.ui.engine.form;

import java.util.Objects;

public record UiValidity(boolean valueMissing, boolean tooShort, boolean tooLong, boolean rangeUnderflow, boolean rangeOverflow, boolean stepMismatch, boolean patternMismatch, boolean badInput, String messageKey) {
    public UiValidity {
        messageKey = Objects.requireNonNullElse(messageKey, "");
    }

    public boolean valid() {
        return !valueMissing && !tooShort && !tooLong && !rangeUnderflow && !rangeOverflow
                && !stepMismatch && !patternMismatch && !badInput;
    }

    public static UiValidity validState() {
        return new UiValidity(false, false, false, false, false, false, false, false, "");
    }
}
