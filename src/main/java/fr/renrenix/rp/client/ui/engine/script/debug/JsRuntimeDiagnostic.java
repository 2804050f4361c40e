/*
 * An immutable JavaScript error report. Its constructor replaces null fields with defaults and
 * bounds the lengths of the name, message and stack. display renders a header, the error line, the
 * span's start position and one line per stack frame.
 */
package fr.renrenix.rp.client.ui.engine.script.debug;

import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Structured diagnostic for a JavaScript load, lex, parse or runtime error. */
public record JsRuntimeDiagnostic(
        Severity severity,
        Phase phase,
        String errorName,
        String message,
        Optional<JsSourceSpan> span,
        List<JsStackFrame> stack
) {
    public JsRuntimeDiagnostic {
        severity = Objects.requireNonNullElse(severity, Severity.ERROR);
        phase = Objects.requireNonNullElse(phase, Phase.RUNTIME);
        // Null names become "Error" and null messages a generic text; longer values are cut to 64
        // and 512 characters.
        errorName = bounded(errorName, 64, "Error");
        message = bounded(message, 512, "Unknown JavaScript error");
        span = Objects.requireNonNullElse(span, Optional.empty());
        // Copying makes later changes to the caller's list invisible here; stacks deeper than 64
        // frames keep only the first 64.
        stack = List.copyOf(Objects.requireNonNullElse(stack, List.of()));
        if (stack.size() > 64) {
            stack = stack.subList(0, 64);
        }
    }

    /**
     * For example "[Renrenix UI/JS]\nTypeError: x\n  at main.js:3:7", followed by one line per
     * frame.
     */
    public String display() {
        StringBuilder result = new StringBuilder("[Renrenix UI/JS]\n")
                .append(errorName).append(": ").append(message);
        // Only the span's start line and column are shown, not its end.
        span.ifPresent(value -> result.append("\n  at ")
                .append(value.sourceName()).append(':')
                .append(value.start().line()).append(':')
                .append(value.start().column()));
        for (JsStackFrame frame : stack) {
            result.append("\n  ").append(frame.display());
        }
        return result.toString();
    }

    /**
     * A null value becomes the fallback, and a 600-character value keeps its first limit
     * characters.
     */
    private static String bounded(String value, int limit, String fallback) {
        String safe = Objects.requireNonNullElse(value, fallback);
        return safe.length() <= limit ? safe : safe.substring(0, limit);
    }

    public enum Severity {
        INFO,
        WARNING,
        ERROR
    }

    public enum Phase {
        LOAD,
        LEX,
        PARSE,
        STARTUP,
        EVENT,
        TIMER,
        ANIMATION_FRAME,
        RUNTIME
    }
}
