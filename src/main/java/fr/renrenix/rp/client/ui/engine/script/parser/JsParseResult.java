package fr.renrenix.rp.client.ui.engine.script.parser;

import fr.renrenix.rp.client.ui.engine.script.ast.JsProgram;
import fr.renrenix.rp.client.ui.engine.script.source.JsDiagnostic;

import java.util.List;
import java.util.Objects;

/** Parser output with its diagnostics. */
public record JsParseResult(
        JsProgram program,
        List<JsDiagnostic> diagnostics
) {
    public JsParseResult {
        program = Objects.requireNonNull(program, "program");
        diagnostics = List.copyOf(Objects.requireNonNullElse(diagnostics, List.of()));
    }

    public boolean hasErrors() {
        return diagnostics.stream().anyMatch(value -> value.severity() == JsDiagnostic.Severity.ERROR);
    }

    public boolean executable() {
        return !hasErrors();
    }
}
