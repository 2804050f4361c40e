/*
 * Holds one script runtime fault as an immutable record, whose compact constructor sets a null
 * message to the kind's display name and a null source to "<script>", and rejects bad positions or
 * oversized stacks.
 */
package fr.renrenix.rp.client.ui.engine.script.interpreter;

import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;

import java.util.List;
import java.util.Objects;

public record JsRuntimeTrace(
        JsRuntimeFault.Kind kind,
        String message,
        String sourceName,
        int line,
        int column,
        List<String> functionStack) {
    public JsRuntimeTrace {
        Objects.requireNonNull(kind, "kind");
        message = Objects.requireNonNullElse(message, kind.displayName());
        sourceName = Objects.requireNonNullElse(sourceName, "<script>");
        if (line < 1 || column < 1) {
            throw new IllegalArgumentException("line and column must be positive");
        }
        functionStack = List.copyOf(Objects.requireNonNullElse(functionStack, List.of()));
        if (functionStack.size() > 64) {
            throw new IllegalArgumentException("function stack cannot exceed 64 frames");
        }
    }
}
