package fr.renrenix.rp.client.ui.engine.script.module;

import java.util.List;
import java.util.Objects;

/** Initial scripts of one document in document order, with their load diagnostics. */
public record JsScriptBundle(
        List<JsScriptUnit> scripts,
        List<ScriptLoadDiagnostic> diagnostics,
        int totalCharacters
) {
    public JsScriptBundle {
        scripts = List.copyOf(Objects.requireNonNullElse(scripts, List.of()));
        diagnostics = List.copyOf(Objects.requireNonNullElse(diagnostics, List.of()));
        totalCharacters = Math.max(0, totalCharacters);
    }
}
