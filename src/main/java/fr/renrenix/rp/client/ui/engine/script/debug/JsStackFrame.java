/*
 * Holds one stack frame's function name and source span; a null name becomes "<anonymous>", a null
 * span is rejected, and display renders for example "at render (main.js:3:7)".
 */
package fr.renrenix.rp.client.ui.engine.script.debug;

import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

import java.util.Objects;

/** One display frame in a JavaScript call stack. */
public record JsStackFrame(String functionName, JsSourceSpan span) {
    public JsStackFrame {
        functionName = Objects.requireNonNullElse(functionName, "<anonymous>");
        span = Objects.requireNonNull(span, "span");
    }

    public String display() {
        return "at " + functionName + " ("
                + span.sourceName() + ":" + span.start().line()
                + ":" + span.start().column() + ")";
    }
}
