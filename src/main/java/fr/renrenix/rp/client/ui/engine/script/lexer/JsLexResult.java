/*
 * Bundles a lexer's tokens with its diagnostics, keeping unmodifiable copies and turning null
 * lists into empty ones.
 */
package fr.renrenix.rp.client.ui.engine.script.lexer;

import fr.renrenix.rp.client.ui.engine.script.source.JsDiagnostic;

import java.util.List;
import java.util.Objects;

public record JsLexResult(List<JsToken> tokens, List<JsDiagnostic> diagnostics) {
    public JsLexResult {
        tokens = List.copyOf(Objects.requireNonNullElse(tokens, List.of()));
        diagnostics = List.copyOf(Objects.requireNonNullElse(diagnostics, List.of()));
    }

    /**
     * True only if some diagnostic has ERROR severity; other severities alone, or no diagnostics,
     * give false.
     */
    public boolean hasErrors() {
        return diagnostics.stream().anyMatch(value -> value.severity() == JsDiagnostic.Severity.ERROR);
    }
}
