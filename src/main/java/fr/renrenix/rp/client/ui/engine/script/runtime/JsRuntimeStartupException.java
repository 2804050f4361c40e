/*
 * Signals a failed script runtime startup and carries its diagnostics; a null message gets a
 * default and a null list becomes empty.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

import fr.renrenix.rp.client.ui.engine.script.debug.JsRuntimeDiagnostic;

import java.util.List;
import java.util.Objects;

public final class JsRuntimeStartupException extends RuntimeException {

    private final List<JsRuntimeDiagnostic> diagnostics;

    public JsRuntimeStartupException(String message, List<JsRuntimeDiagnostic> diagnostics) {
        super(Objects.requireNonNullElse(message, "JavaScript runtime startup failed"), null, false, false);
        // Copied so that later changes to the caller's list do not show here.
        this.diagnostics = List.copyOf(Objects.requireNonNullElse(diagnostics, List.of()));
    }

    public List<JsRuntimeDiagnostic> diagnostics() {
        return diagnostics;
    }

}
