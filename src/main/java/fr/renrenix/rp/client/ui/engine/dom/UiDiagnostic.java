/*
 * Holds one UI diagnostic, replacing a null severity with WARNING, a null source or message with
 * fixed text, and raising any line below 1 to 1.
 */
package fr.renrenix.rp.client.ui.engine.dom;

import java.util.Objects;

public record UiDiagnostic(Severity severity, String source, int line, String message) {
    public enum Severity {
        INFO,
        WARNING,
        ERROR
    }

    public UiDiagnostic {
        severity = Objects.requireNonNullElse(severity, Severity.WARNING);
        source = Objects.requireNonNullElse(source, "<unknown>");
        line = Math.max(1, line);
        message = Objects.requireNonNullElse(message, "Unknown UI error");
    }
}
