package fr.renrenix.rp.client.ui.engine.script.module;

import java.util.Objects;

/** Document-level JavaScript loading diagnostic. */
public record ScriptLoadDiagnostic(
        Severity severity,
        String code,
        String source,
        int line,
        String message
) {
    public ScriptLoadDiagnostic {
        severity = Objects.requireNonNullElse(severity, Severity.ERROR);
        code = Objects.requireNonNullElse(code, "JS_LOAD");
        source = Objects.requireNonNullElse(source, "<document>");
        line = Math.max(1, line);
        message = Objects.requireNonNullElse(message, "JavaScript load error");
    }

    public enum Severity { WARNING, ERROR }
}
