/*
 * Builds the JavaScript error values that the script runtime throws as Java exceptions. Each
 * static factory pairs one Kind with a message, and kind() lets a catcher tell a TypeError from a
 * RangeError and the rest.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

import java.util.Objects;

public final class JsRuntimeFault extends RuntimeException {

    private final Kind kind;

    private JsRuntimeFault(Kind kind, String message) {
        // A null message falls back to the kind's display name, so typeError(null) reads
        // "TypeError". The two false flags turn off suppression and stack-trace capture.
        super(Objects.requireNonNullElse(message, kind.displayName), null, false, false);
        this.kind = Objects.requireNonNull(kind, "kind");
    }

    public static JsRuntimeFault typeError(String message) {
        return new JsRuntimeFault(Kind.TYPE_ERROR, message);
    }

    public static JsRuntimeFault referenceError(String message) {
        return new JsRuntimeFault(Kind.REFERENCE_ERROR, message);
    }

    public static JsRuntimeFault rangeError(String message) {
        return new JsRuntimeFault(Kind.RANGE_ERROR, message);
    }

    public static JsRuntimeFault syntaxError(String message) {
        return new JsRuntimeFault(Kind.SYNTAX_ERROR, message);
    }

    public static JsRuntimeFault error(String message) {
        return new JsRuntimeFault(Kind.ERROR, message);
    }

    public Kind kind() {
        return kind;
    }

    /**
     * displayName holds the standard JavaScript constructor name for each kind.
     */
    public enum Kind {
        ERROR("Error"),
        TYPE_ERROR("TypeError"),
        REFERENCE_ERROR("ReferenceError"),
        SYNTAX_ERROR("SyntaxError"),
        RANGE_ERROR("RangeError");

        private final String displayName;

        Kind(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }

}
